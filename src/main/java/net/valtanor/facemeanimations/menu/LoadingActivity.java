/*
 * A splash screen that, two seconds after each resume, either opens the main menu directly in
 * debug builds or hides the presents image and plays the bundled intro video. When the video ends,
 * onCompletion starts the main menu, shows a Tapjoy featured app if one can be shown, and finishes
 * the splash. onPause cancels any pending delayed action.
 */
package net.valtanor.facemeanimations.menu;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.tapjoy.TapjoyFeaturedAppManager;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.MyBuildConfig;
import net.valtanor.facemeanimations.R;

public class LoadingActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private VideoView videoView;
    /**
     * Bound to the main looper so the delayed runnable can touch views.
     */
    private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	private ImageView presentsView;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_activity);	
		
		presentsView = (ImageView)findViewById(R.id.presentsView);
        videoView = (VideoView)findViewById(R.id.videoView);
        videoView.setOnCompletionListener(this); 
        videoView.setOnErrorListener(this);
                
        TapjoyFeaturedAppManager.getInstance();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MApplication.setCurrentActivity(this);		
		// after a short delay, go straight to the menu in debug builds or play the intro video
        mainLoopHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
					if(MyBuildConfig.isDebugBuild()){
			            Intent i = new Intent(LoadingActivity.this, MainMenuActivity.class);
			            startActivity(i);
			            finish();
					} else {
						// A raw resource URI built from the package name and the numeric resource
						// ID of the intro clip.
						Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro);
						presentsView.setVisibility(View.GONE);
						videoView.setVideoURI(video);
						videoView.start();
					}
			}
		}, 2000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MApplication.setCurrentActivity(null);
		// The delayed start is posted again by onResume, so it runs only once and never in the background.
		mainLoopHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false marks the error as unhandled. VideoView then calls the completion
		// listener, so a playback error still leads on to the main menu.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
        Intent i = new Intent(LoadingActivity.this, MainMenuActivity.class);
        startActivity(i);
        // The featured app is requested after the menu intent is started and before this screen
        // finishes.
        if(TapjoyFeaturedAppManager.getInstance().canShowFeaturedApp()){
        	TapjoyFeaturedAppManager.getInstance().showFeaturedApp(this);
        }
        finish();
	}
}
