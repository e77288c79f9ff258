/*
 * Screen that gets a photo from the gallery or the camera and passes it on to AdjustImageActivity,
 * together with the Animation from its launching Intent. Each button asks for one photo from one
 * source, so the chooser dialog is skipped. With cropping turned off, the uncropped temp file goes
 * straight to onImageSelected.
 */
package net.valtanor.facemeanimations.create;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.EnumSet;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.Animation;

public class SourceSelect extends SelectImageActivity {

	public static final String INTENT_PARAM_ANIMATION = "animation";
	private Animation animation;
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.source_select_dialog);
    	// Read once here and forwarded unchanged to the next screen.
    	animation = (Animation)getIntent().getSerializableExtra(INTENT_PARAM_ANIMATION);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clears the app-wide current activity while paused; onResume sets it back.
		MApplication.setCurrentActivity(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MApplication.setCurrentActivity(this);
	}
	
	public void selectFromGallery(View v) {
		selectMedia(EnumSet.of(MediaType.PHOTO), EnumSet.of(Source.GALLERY));
	}
	
	public void selectFromCamera(View v) {
		selectMedia(EnumSet.of(MediaType.PHOTO), EnumSet.of(Source.CAMERA));		
	}
	
	@Override
	protected void onImageSelected(File image) {
		super.onImageSelected(image);		
		Intent i = new Intent(this, AdjustImageActivity.class);
		i.putExtra(AdjustImageActivity.INTENT_PARAM_FILENAME, image.getAbsolutePath());
		i.putExtra(AdjustImageActivity.INTENT_PARAM_ANIMATION, animation);
		startActivity(i);
	}
	
	@Override
	protected boolean shouldCrop() {
		return false;
	}
}
