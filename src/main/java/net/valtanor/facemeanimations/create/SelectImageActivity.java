/*
 * Lets a subclass obtain a photo or video as a local file, from the camera or the gallery, and
 * receive it through onImageSelected or onVideoSelected. selectMedia either starts the one
 * matching intent directly or shows a list dialog of choices. Each choice starts an activity for
 * result under its own request code. Every path ends in one temp.png in the app's external files
 * dir: camera intents write there, gallery picks are copied there, and the optional crop step
 * overwrites it. onActivityResult dispatches on the request code, and any exception along the way
 * produces a single warning message.
 */
package net.valtanor.facemeanimations.create;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenberel.alerts.Icon;
import com.zenberel.alerts.MessageBox;
import com.zenberel.alerts.Messenger;
import com.zenberel.utils.ExternalStorageWrapper;
import com.zenberel.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.List;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.R;

public abstract class SelectImageActivity extends BaseActivity {
	
	/**
	 * Request codes tell onActivityResult which of the five launched activities has returned.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1000;
	private static final int REQUEST_RECORD_VIDEO = 1001;
	private static final int REQUEST_SELECT_PHOTO = 1002;
	private static final int REQUEST_SELECT_VIDEO = 1003;
	private static final int REQUEST_CROP = 1004;
	
	public enum Source {
		CAMERA,
		GALLERY,
	}
	
	public enum MediaType {
		PHOTO,
		VIDEO,
	}
	
	/**
	 * Offers every route for a photo; because two sources are passed, this always goes through the
	 * chooser dialog.
	 */
	protected final void selectImage() {
		selectMedia(EnumSet.of(MediaType.PHOTO), 
			EnumSet.of(Source.CAMERA, Source.GALLERY)
		);
	}
	
	protected final void selectMedia(EnumSet<MediaType> types, EnumSet<Source> sources) {
	  	// Only a single photo type from a single source skips the dialog; any video type or both
	  	// sources shows the chooser. Example: types {PHOTO} with sources {GALLERY} opens the
	  	// gallery picker at once.
	  	if(sources.size() == 1 && 
	  	   types.size() == 1 && 
	  	   types.contains(MediaType.PHOTO)
	  	) {
	  		if(sources.contains(Source.CAMERA)) {
	  			takePhoto();
	  		} else {
	  			pickMediaFromGallery(EnumSet.of(MediaType.PHOTO));
	  		}
	  	} else {
	  		// The chooser lists a camera option and a gallery photo option regardless of the
	  		// sources set; video options are added only when types contains VIDEO.
	  		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
	  		builder.setTitle(R.string.camera_select_source);
	  		builder.setStandartButtonsHidden(true);
	  		// When video is also offered, the label switches to the photo-specific text so the two
	  		// camera entries can be told apart.
	  		builder.addListOption(
	  			types.contains(MediaType.VIDEO)
	  			? R.string.camera_camera_photo
	  			: R.string.camera_camera,
	  			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						takePhoto();
					}
				}
	  		);
	  		if(types.contains(MediaType.VIDEO)) {
		  		builder.addListOption(R.string.camera_camera_video,	
		  			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							captureVideo();
						}
					}
		  		);
	  		}
	  		builder.addListOption(
	  			types.contains(MediaType.VIDEO)
	  			? R.string.camera_gallery_photo
	  			: R.string.camera_gallery,
	  			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pickMediaFromGallery(EnumSet.of(MediaType.PHOTO));
					}
				}
	  		);
	  		if(types.contains(MediaType.VIDEO)) {
				builder.addListOption(R.string.camera_gallery_video,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							pickMediaFromGallery(EnumSet.of(MediaType.VIDEO));
						}
					}
				);   
	  		}
	  		builder.create().show();   		
	  	}		
	}
	
	/**
	 * Hooks called from onActivityResult with the temp file once a result is ready; the defaults
	 * do nothing.
	 */
	protected void onImageSelected(File image) {}
	protected void onVideoSelected(File video) {}
	
	/**
	 * When true, photos pass through the external crop activity before onImageSelected; videos are
	 * never cropped.
	 */
	protected boolean shouldCrop() {
		return true;
	}
    
    /**
     * Every capture, copy and crop shares this one path, so each new result overwrites the last;
     * the name is temp.png even when a video is written to it.
     */
    private File getTempFilePath() throws IllegalStateException, IOException {
    	File dir = ExternalStorageWrapper.getExternalFilesDir(null);
    	return new File(dir, "temp.png");
    }
    
    private void takePhoto() {
    	// Any failure here, such as no external files dir or no camera app to handle the intent,
    	// is reported as camera not available.
    	try {
	    	Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	// EXTRA_OUTPUT makes the camera write the full image to the temp file, so
	    	// onActivityResult reads that file rather than the returned Intent.
	    	i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFilePath()));
	    	startActivityForResult(i, REQUEST_TAKE_PHOTO);
    	} catch(Exception e) {
    		MessageBox.show(R.string.error, R.string.camera_camera_not_available, Icon.WARNING);
    	}
    }
    
    private void captureVideo() {
    	try {
	    	Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	    	i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFilePath()));
	    	startActivityForResult(i, REQUEST_RECORD_VIDEO);
    	} catch(Exception e) {
    		MessageBox.show(R.string.error, R.string.camera_camera_not_available, Icon.WARNING);
    	}    	
    }
    
    private void pickMediaFromGallery(EnumSet<MediaType> types) {
    	try {
	    	Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
	    	// PHOTO wins when both types are present; the callers in this class always pass a
	    	// single type.
	    	if(types.contains(MediaType.PHOTO)) {
	    		i.setType("image/*");
	    		startActivityForResult(i, REQUEST_SELECT_PHOTO);
	    	} else {
	    		i.setType("video/*");
	    		startActivityForResult(i, REQUEST_SELECT_VIDEO);
	    	}
    	} catch(Exception e) {
    		MessageBox.show(R.string.error, R.string.camera_gellery_not_available, Icon.WARNING);
    	}
    }
    
    /**
     * Hands the image to the first activity that answers the crop action, asking for a 512 by 512
     * square written to the temp file.
     */
    private void cropImage(File image) throws IllegalStateException, IOException {
    	Intent intent = new Intent("com.android.camera.action.CROP");
    	intent.setType("image/*");
    	// Handlers are looked up first, so a device without any crop handler gets a message
    	// instead of a failed launch.
    	List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );
    	int size = list.size();
    	if(size == 0) {
    		MessageBox.show(R.string.error, R.string.camera_crop_not_available, Icon.WARNING);
    	} else {
	    	Intent i = new Intent("com.android.camera.action.CROP");
			i.setType("image/*");
			i.setData(Uri.fromFile(image));
			i.putExtra("outputX", 512);
			i.putExtra("outputY", 512);
			i.putExtra("aspectX", 1);
			i.putExtra("aspectY", 1);
			i.putExtra("scale", true);
			// With return-data false the bitmap stays out of the result Intent; the output goes to
			// EXTRA_OUTPUT instead.
			i.putExtra("return-data", false);
			// When called from onActivityResult the input is this same temp file, so the cropped
			// image replaces the original.
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFilePath()));
			ResolveInfo res = list.get(0);
			// Setting the explicit component sends the intent to the resolved handler without a
			// chooser.
			i.setComponent( new ComponentName( res.activityInfo.packageName, res.activityInfo.name));
			startActivityForResult(i, REQUEST_CROP);
    	}
    }
    
    /**
     * Resolves a content Uri to a file path through the DATA column, or null when the provider
     * gives no row or no path. managedQuery ties the cursor to this activity's lifecycle.
     * Exceptions from here are caught in onActivityResult.
     */
    private String getRealPathFromUri(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    if (cursor == null) return null;
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    // Only the first row is read; an empty cursor gives null, which makes the caller read
	    // through the content resolver.
	    return cursor.moveToFirst() ? cursor.getString(column_index) : null;
	}
    
    /**
     * Copies the picked media into the temp file, so a gallery photo follows the same path as a
     * camera photo. Media with no file path is read from its provider.
     */
    private void copyMediaFileToTempFile(Uri mediaUri) throws IllegalStateException, IOException {
    	InputStream istream = null;
	    OutputStream ostream = null;
	    try {
	    	String path = getRealPathFromUri(mediaUri);
	    	istream = new BufferedInputStream(path != null ? new FileInputStream(path) : getContentResolver().openInputStream(mediaUri), 8 * 1024);
			ostream = new BufferedOutputStream(new FileOutputStream(getTempFilePath()), 8 * 1024);		    	
			byte[] buffer = new byte[8 * 1024];
			int bytesRead;
			// read returns -1 at end of stream, which ends the loop; each chunk is written with
			// its actual length, so a short last read copies no stale bytes.
			while( (bytesRead = istream.read(buffer)) > 0) {
				ostream.write(buffer, 0, bytesRead);
			}
	    } finally {
	    	istream.close();
	    	ostream.close();
	    }    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cancelled or failed results are dropped without a message, and the temp file is left as
    	// it was.
    	if(resultCode == RESULT_OK) {
    		// Each branch stores its exception here so one warning covers all five request codes.
    		Exception e = null;
    		
	    	switch(requestCode) {
	    	case REQUEST_TAKE_PHOTO:
	    		try {
		    		if(shouldCrop()) {
		    			// The crop result comes back as REQUEST_CROP, and that case delivers the
		    			// file; onImageSelected is not called here when cropping.
		    			cropImage(getTempFilePath());
		    		} else {
		    			onImageSelected(getTempFilePath());
		    		}
	    		} catch(Exception ex) {
	    			e = ex;
	    		}
	    		break;
	    	case REQUEST_RECORD_VIDEO:
	    		try {
	    			onVideoSelected(getTempFilePath());
	    		} catch(Exception ex) {
	    			e = ex;
	    		}
	    		break;
	    	case REQUEST_SELECT_PHOTO:
	    		try {
		    		// Gallery picks return a content Uri in the Intent instead of writing to
		    		// EXTRA_OUTPUT, so the media is copied into the temp file first.
		    		Uri fileUri = data.getData();
		    		copyMediaFileToTempFile(fileUri);
		    		if(shouldCrop()) {
		    			cropImage(getTempFilePath());
		    		} else {
		    			onImageSelected(getTempFilePath());
		    		}
	    		} catch(Exception ex) {
	    			e = ex;
	    		}
	    		break;
	    	case REQUEST_SELECT_VIDEO:
	    		try {
	    			copyMediaFileToTempFile(data.getData());
	    			// Videos are never cropped, so the copied file goes straight to the hook.
	    			onVideoSelected(getTempFilePath());
	    		} catch(Exception ex) {
	    			e = ex;
	    		}
	    		break;
	    	case REQUEST_CROP:
	    		try {
	    			// The crop activity wrote its output to the temp path that cropImage set as
	    			// EXTRA_OUTPUT.
	    			onImageSelected(getTempFilePath());	    			
	    		} catch(Exception ex) {
	    			e = ex;
	    		}
	    		break;
	    	}
	    	
	    	if(e != null) {
	    		// The stack trace is printed only when logging is enabled; the user sees one
	    		// generic message.
	    		if(Log.LOG_ENABLED) e.printStackTrace();
	    		MessageBox.show(R.string.error, R.string.camera_cannot_get_image, Icon.WARNING);
	    	}
    	}    	
    }
	
}
