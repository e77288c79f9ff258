/*
 * Lists every file in the rendering storage directory as a grid of preview cells, or shows an
 * empty-state message when there are none. PreviewAdapter tracks at most one cell whose delete
 * button is shown. Activating a cell toggles that button, and confirming a delete removes both the
 * file and the adapter item. Tapping a preview opens PlaybackActivity with the file path. On old
 * API levels the shared media scanner is connected in onCreate and disconnected in onDestroy.
 */
package net.valtanor.facemeanimations.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.zenberel.alerts.Icon;
import com.zenberel.alerts.MessageBox;
import com.zenberel.alerts.Messenger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.create.RenderingActivity;
import net.valtanor.facemeanimations.menu.AboutActivity;
import net.valtanor.facemeanimations.model.RenderedVideo;
import net.valtanor.facemeanimations.model.SingleMediaScanner;

public class GalleryActivity extends BaseActivity {

	private GridView grid;
	private TextView emptyMessage;
	
    class PreviewAdapter extends ArrayAdapter<RenderedVideo> {

		/**
		 * Position of the one cell showing its delete button, or -1 for none. Example: activating
		 * cell 2 sets 2, activating it again resets to -1, and activating cell 4 instead moves it
		 * to 4.
		 */
		private int delButtonPos = -1;
    	
		public PreviewAdapter(Context context, RenderedVideo[] items) {
			// Copied into an ArrayList because the fixed-size list from Arrays.asList would reject
			// remove().
			super(context, 0, new ArrayList<RenderedVideo>(Arrays.asList(items)));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			PreviewCell preview = (PreviewCell)convertView;
			
			// Listeners are set only when a new cell is inflated and stay with it when recycled,
			// so they look up the position from the cell's current video rather than capturing
			// one.
			if(preview == null) {
				preview 
					= (PreviewCell)LayoutInflater
				     		.from(getContext())
				     		.inflate(R.layout.preview_cell, parent, false);	
				
				preview.setOnDeleteButtonActivationListener(new PreviewCell.OnDeleteButtonActivationListener() {					
					@Override
					public void onDeleteButtonActivated(PreviewCell cell) {
						// getPosition finds the video in the adapter's list, so it stays correct
						// after recycling and after earlier deletes.
						int clickedPosition = getPosition(cell.getVideo());
						if(delButtonPos == clickedPosition) {
							delButtonPos = -1;
						} else {
							delButtonPos = clickedPosition;
						}
						// Rebinds all cells so a delete button shown at the previous position is
						// hidden again.
						GalleryActivity.PreviewAdapter.this.notifyDataSetChanged();
					}
				});
				preview.setOnDeleteButtonClickListener(new PreviewCell.OnDeleteButtonClickListener() {
					@Override
					public void onDeleteButtonClick() {
						Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
						builder.setTitle(getContext().getString(R.string.warning));
						builder.setMessage(getContext().getString(R.string.confirm_delete));
						builder.setPositiveButton(R.string.yes_btn,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The item is taken from delButtonPos at the moment the user
									// confirms.
									RenderedVideo videoToDelete = getItem(delButtonPos);
									videoToDelete.getFile().delete();
									remove(videoToDelete);									
									delButtonPos = -1;
									// When the last video is gone, the grid is swapped for the
									// empty message, the same state onCreate shows for an empty
									// directory.
									if(getCount() == 0) {
										grid.setVisibility(View.GONE);
										emptyMessage.setVisibility(View.VISIBLE);
									}
									GalleryActivity.PreviewAdapter.this.notifyDataSetChanged();
								}
							}
						);
						builder.setNegativeButton(R.string.no_btn, null);
						builder.create().show();
					}
				});						
			}
			
			preview.setVideo(getItem(position));						
			// Visibility is set on every bind because a recycled cell may still show the button
			// from its previous position; INVISIBLE keeps the button's layout space.
			if(delButtonPos == position) {
				preview.getDelButton().setVisibility(View.VISIBLE);
			} else {
				preview.getDelButton().setVisibility(View.INVISIBLE);
			}			
			
			return preview;
		}
		
		/**
		 * Lets code outside the adapter choose which button is shown; -1 hides all of them.
		 */
		public void setDelButtonPos(int position) {
			delButtonPos = position;
		}
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_dialog);
		
		Button button = (Button) findViewById(R.id.help_btn);		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent i = new Intent(GalleryActivity.this, AboutActivity.class);
			    i.putExtra(AboutActivity.INTENT_PARAM_CONTENT_TITLE_RES, R.string.help_title);
			    i.putExtra(AboutActivity.INTENT_PARAM_CONTENT_RES, R.string.gallery_help);																
			    startActivity(i);
			}
		});

		
		// Connected only on old API levels, paired with the disconnect in onDestroy.
		if(MApplication.isOldApi()) {
			SingleMediaScanner.getInstace().connect();
		}
		
		File videosDirectory = RenderingActivity.getStoragePath();
		// listFiles returns null when the directory is missing or unreadable; that case shows the
		// empty message just like an empty array.
		File[] files = videosDirectory.listFiles();
				
		grid = (GridView)findViewById(R.id.previews);
		emptyMessage = (TextView) findViewById(R.id.emptyMessage);
				
		if(files != null && files.length > 0) {
			grid.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.GONE);
			RenderedVideo[] videos = new RenderedVideo[files.length];
			for(int i = 0; i < files.length; i++) {
				// MICRO_KIND asks for the smallest thumbnail size, suited to grid cells.
				videos[i] = new RenderedVideo(files[i], MediaStore.Video.Thumbnails.MICRO_KIND);
			}
			PreviewAdapter adapter = new PreviewAdapter(this, videos);
			grid.setAdapter(adapter);
		} else {
			grid.setVisibility(View.GONE);
			emptyMessage.setVisibility(View.VISIBLE);
		}		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MApplication.setCurrentActivity(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		MApplication.setCurrentActivity(this);		
		// Checked on every resume, since storage can be unmounted while the activity is in the
		// background; the screen stays open after the warning.
		String es = Environment.getExternalStorageState();
		if(!es.equals(Environment.MEDIA_MOUNTED)) {
			MessageBox.show(
    			R.string.error_no_external_storage_title, 
    			R.string.error_no_external_storage_message, 
    			Icon.WARNING
    		);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(MApplication.isOldApi()) {
			SingleMediaScanner.getInstace().disconnect();
		}
	}
	
	/**
	 * Expects the clicked view to be a direct child of a PreviewCell; the cast fails for any other
	 * parent.
	 */
	public void onClick(View view) {		
		Intent i = new Intent(this, PlaybackActivity.class);
		String filename = ((PreviewCell)view.getParent()).getVideo().getFile().getAbsolutePath();
		i.putExtra(PlaybackActivity.INTENT_PARAM_FILENAME, filename);
		startActivity(i);
	}
	
	
}
