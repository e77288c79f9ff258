/*
 * Plays one video file, whose path comes from the launching Intent, in a VideoView with standard
 * media controls, and starts playback as soon as the screen opens. While playback is stopped, a
 * thumbnail with a play button covers the player; tapping either one starts playback again.
 * Completion or an error brings the thumbnail back. The player box is sized to 480 by 320 dp and
 * scaled down on small screens. While resumed, the activity observes its RenderedVideo and swaps
 * in a new thumbnail when previewUpdated fires.
 */
package net.valtanor.facemeanimations.gallery;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zenberel.alerts.Icon;
import com.zenberel.alerts.MessageBox;
import com.zenberel.utils.Log;

import java.io.File;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.ListItem;
import net.valtanor.facemeanimations.model.ListItemObserver;
import net.valtanor.facemeanimations.model.RenderedVideo;
import net.valtanor.facemeanimations.model.SingleMediaScanner;

public class PlaybackActivity extends BaseActivity implements ListItemObserver, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	public static final String INTENT_PARAM_FILENAME = "filename";
	
	private ViewGroup previewContainer;
    private ImageView preview;
    private View playButton;
	private VideoView videoView;
	private MediaController playerControls;
	private RenderedVideo video;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);				
		
		String filename = getIntent().getStringExtra(INTENT_PARAM_FILENAME);		
		File videoFile = new File(filename);
		
		// A missing file shows a message and closes the screen before any view is set up, so video
		// stays null and onResume and onPause skip their work.
		if(!videoFile.exists()) {
			MessageBox.show(
				R.string.error, 
				String.format(getString(R.string.error_cannot_open_file), filename), 
				Icon.WARNING
			);
			finish();
			return;
		}
		
		// MINI_KIND asks for a larger thumbnail than the gallery grid uses.
		video = new RenderedVideo(videoFile, MediaStore.Video.Thumbnails.MINI_KIND);
				
		if(MApplication.isOldApi()) {
			SingleMediaScanner.getInstace().connect();
		}
		
		setContentView(R.layout.playback_activity);		
		previewContainer = (ViewGroup)findViewById(R.id.previewContainer);
		preview = (ImageView) findViewById(R.id.preview_btn);
		playButton = findViewById(R.id.play2_btn);						
		videoView = (VideoView) findViewById(R.id.video_view);				
    	videoView.setOnCompletionListener(this);    	
    	videoView.setOnErrorListener(this);
    	playerControls = new MediaController(this);
    	// The controller drives the VideoView and is anchored to it for placement.
    	playerControls.setMediaPlayer(videoView);
    	playerControls.setAnchorView(videoView);
    	videoView.setMediaController(playerControls);
		
    	preview.setImageBitmap(video.getThumb());
		previewContainer.invalidate();
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Screen size is converted from pixels to dp so the limits below do not depend on density.
		int widthDp = (int)(metrics.widthPixels / metrics.density);
		int heightDp = (int)(metrics.heightPixels / metrics.density);
		int viewWidthDp = 480;
		int viewHeightDp = 320;
						
		// Scales only when the screen, less 32 dp on each axis, is smaller than 508 by 348 dp; one
		// factor for both sides keeps the 3:2 shape. Example: a 400 by 600 dp screen gives ratios
		// 368/508 ≈ 0.724 and 568/348 ≈ 1.632, so the factor is 0.724 and the box is 348 by 232
		// dp.
		if(508 > widthDp - 32 || 348 > heightDp - 32) {
			float widthsRatio = (float)(widthDp - 32) / 508;
			float heightRatio = (float)(heightDp - 32) / 348;
			float scaleFactor = Math.min(widthsRatio, heightRatio);
			viewWidthDp = Math.round(viewWidthDp * scaleFactor);
			viewHeightDp = Math.round(viewHeightDp * scaleFactor);
		}
		
		ViewGroup.LayoutParams params = previewContainer.getLayoutParams();
		// Converted back to pixels for the layout params; requestLayout then applies the new size.
		params.width = (int)(viewWidthDp * metrics.density);
		params.height = (int)(viewHeightDp * metrics.density);
		previewContainer.requestLayout();
		
		View.OnClickListener launchPreviewListener = new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				startLocalPlayback();
			}
		};
		
		preview.setOnClickListener(launchPreviewListener);
		playButton.setOnClickListener(launchPreviewListener);
		
		// Playback starts at once, so the thumbnail is only seen again after completion or an
		// error.
		startLocalPlayback();					
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(MApplication.isOldApi()) {
			SingleMediaScanner.getInstace().disconnect();
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		if(video != null) {
			MApplication.setCurrentActivity(this);
			// The observer is registered only while resumed, so thumbnail updates never reach a
			// paused screen.
			video.addObserver(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		if(video != null) {
			MApplication.setCurrentActivity(null);
			video.removeObserver(this);
		}
	}

	@Override
	public void previewUpdated(ListItem item) {
		preview.setImageBitmap(item.getThumb());		
	}			

	private void startLocalPlayback() {
		preview.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
	    // The path is set again on each start, so a replay after completion begins from the start
	    // of the file.
	    videoView.setVideoPath(getIntent().getStringExtra(INTENT_PARAM_FILENAME));
    	videoView.start();
	}
	
	private void stopLocalPlayback() {
		preview.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.VISIBLE);
		videoView.stopPlayback();		
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("Playback error: " + what + " " + extra);
		stopLocalPlayback();
		// Returning false lets the player also call its completion listener, so onCompletion runs
		// after an error as well.
		return false;
	}
	
    @Override
    public void onCompletion(MediaPlayer mp) {
    	Log.d("Playback complete");
    	stopLocalPlayback();
    	showIntrestitial("After playback");
    }
	
	public void goBack(View v) {
		finish();
	}
	
	public void share(View v) {
		Intent i = new Intent(this, ShareActivity.class);
		// Forwards the original path string from the Intent to the share screen.
		i.putExtra(ShareActivity.INTENT_PARAM_FILENAME, getIntent().getStringExtra(INTENT_PARAM_FILENAME));
		startActivity(i);
	}
	
}
