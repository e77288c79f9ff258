/*
 * A gallery cell that shows a rendered video's thumbnail in an image button and carries a delete
 * button. After inflation it routes a long press on the image to the activation listener, passing
 * the cell itself, and a tap on the delete button to the click listener, which gets no arguments.
 * setVideo unregisters the cell from the previous video before registering it with the new one, so
 * the cell observes one video at a time. That video's previewUpdated calls then replace the shown
 * thumbnail.
 */
package net.valtanor.facemeanimations.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.ListItem;
import net.valtanor.facemeanimations.model.ListItemObserver;
import net.valtanor.facemeanimations.model.RenderedVideo;

public class PreviewCell extends RelativeLayout implements ListItemObserver {
	/**
	 * Gets the cell itself as an argument, so one listener can serve many cells and still tell
	 * which one was long-pressed.
	 */
	public interface OnDeleteButtonActivationListener {
		public void onDeleteButtonActivated(PreviewCell cell);
	}
	/**
	 * Takes no arguments, so a listener cannot tell which cell fired unless it was made for that
	 * one cell.
	 */
	public interface OnDeleteButtonClickListener {
		public void onDeleteButtonClick();
	}
    private RenderedVideo video;
	private ImageButton img;
	private Button del;
	private OnDeleteButtonActivationListener onDeleteButtonActivationListener;
	private OnDeleteButtonClickListener onDeleteButtonClickListener;

	
    public PreviewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child views can only be looked up once inflation has finished. setVideo and previewUpdated
     * rely on img being set here, so they must be called after inflation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        img = (ImageButton) findViewById(R.id.preview_img);
        del = (Button) findViewById(R.id.delete_btn);
        img.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				onDeleteButtonActivationListener.onDeleteButtonActivated(PreviewCell.this);
				// Returning true consumes the long press, so no ordinary click follows it on the
				// image.
				return true;
			}
		});
        del.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				onDeleteButtonClickListener.onDeleteButtonClick();
			}
		});
    }
    
    public void setVideo(RenderedVideo video){
    	// Detaches from the old video first so it stops pushing thumbnails into a cell that now
    	// shows another video.
    	this.stopListening();
    	this.video = video;
        // Shows the current thumbnail at once. Later changes arrive through previewUpdated.
        img.setImageBitmap(video.getThumb());
        startListening();
    }
    
    public RenderedVideo getVideo(){
    	return video;
    }
    
    /**
     * Both helpers do nothing while no video has been set, which covers the first setVideo call.
     */
    private void startListening(){
    	if(video != null) video.addObserver(this);
    }
    
    private void stopListening(){
    	if(video != null) video.removeObserver(this);
    }

	public Button getDelButton() {
		return del;
	}
	
	public OnDeleteButtonActivationListener getOnDeleteButtonActivationListener() {
		return onDeleteButtonActivationListener;
	}

	public void setOnDeleteButtonActivationListener(
			OnDeleteButtonActivationListener onDeleteButtonActivationListener) {
		this.onDeleteButtonActivationListener = onDeleteButtonActivationListener;
	}

	public OnDeleteButtonClickListener getOnDeleteButtonClickListener() {
		return onDeleteButtonClickListener;
	}

	public void setOnDeleteButtonClickListener(
			OnDeleteButtonClickListener onDeleteButtonClickListener) {
		this.onDeleteButtonClickListener = onDeleteButtonClickListener;
	}

	/**
	 * Called by the observed video. It uses the item passed in rather than the video field.
	 */
	@Override
	public void previewUpdated(ListItem item) {
		img.setImageBitmap(item.getThumb());
	}
}
