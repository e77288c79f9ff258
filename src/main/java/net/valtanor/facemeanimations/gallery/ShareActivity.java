/*
 * A confirmation screen that shares a video file, whose path arrives in an intent extra, either by
 * email or to the user's own Facebook feed, depending on which radio button is checked when the
 * yes action runs. Email goes through a system chooser with the file attached as a file URI. For
 * Facebook it asks FacebookManager for authorization if needed, retries once authorization is
 * granted, and shows a progress dialog while posting. The post's outcome is reported with
 * MessageBox. onActivityResult forwards login results to the Facebook SDK so the authorization
 * listener can fire.
 */
package net.valtanor.facemeanimations.gallery;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.facebook.android.Facebook;
import com.zenberel.alerts.Icon;
import com.zenberel.alerts.MessageBox;
import com.zenberel.alerts.MyProgressDialog;
import com.zenberel.utils.FontsManager;

import java.io.File;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.FacebookManager;

public class ShareActivity extends BaseActivity {
	
	/**
	 * Intent extra key for the video's path. Both share paths read it, so the extra must be
	 * present before either runs.
	 */
	public static final String INTENT_PARAM_FILENAME = "filename";
	private RadioButton emailButton;
	private RadioButton facebookButton;
	/**
	 * The progress dialog currently shown, or null when none is.
	 */
	private Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_popup_dialog);
		emailButton = (RadioButton) findViewById(R.id.mail);
		facebookButton = (RadioButton) findViewById(R.id.facebook);
		emailButton.setTypeface(FontsManager.getDefaultTypeface());
		facebookButton.setTypeface(FontsManager.getDefaultTypeface());
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	MApplication.setCurrentActivity(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MApplication.setCurrentActivity(null);
    	// Dismisses the wait dialog so it does not outlive the window. A post callback that
    	// arrives later finds dialog null, and hideDialog then does nothing.
    	hideDialog();
    }
    
    private void showDialog(){
    	// Reuses an existing dialog instead of stacking a second one.
    	if(dialog== null){
    		dialog = MyProgressDialog.show(this, null, R.string.please_wait);
    	}
    }
    
    private void hideDialog(){
    	if(dialog != null && dialog.isShowing()){
    		dialog.dismiss();
    	}
    	// Reset even when the dialog was not showing, so the next showDialog creates a fresh one.
    	dialog = null;
    }
    
    public void onNoClicked(View v){
    	finish();
    }
	
	public void onYesClicked(View v){
    	// With neither option checked nothing happens and the screen stays open.
    	if(emailButton.isChecked()){
    		shareByEmail();
    	} else if(facebookButton.isChecked()){
    		shareByFacebook();
    	}
    }
	
	private void shareByEmail() {
    	File video = new File(getIntent().getStringExtra(INTENT_PARAM_FILENAME));
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        
        emailIntent .setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT,  getString(R.string.mail_message));

        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + video.getAbsolutePath()));
        
        startActivity(Intent.createChooser(emailIntent, getString(R.string.select_mail_app)));
    }
	
	private void shareByFacebook(){
		FacebookManager fb = FacebookManager.getInstance(); 
		if(!fb.isAuthorized()){
			fb.requestAuthorization(this, new FacebookManager.OnAuthorizationListener(){
				@Override
				public void onAuthorizationGranted(String serverToken) {
					// Runs the method again. The manager is now authorized, so this second pass
					// takes the posting branch. Failure and cancellation do nothing and leave the
					// screen open.
					shareByFacebook();
				}

				@Override
				public void onAuthorizationFailed() {}

				@Override
				public void onAuthorizationCancelled() {}				
			});
		} else {
			// The dialog stays up until the post fails or completes, or until onPause. A cancelled
			// post leaves it showing.
			showDialog();
			File video = new File(getIntent().getStringExtra(INTENT_PARAM_FILENAME));
			fb.postToSelf(this, video, new FacebookManager.OnPostRequestListener() {				
				@Override
				public void onPostRequestFailed() {
					 hideDialog();
					 MessageBox.show(R.string.error, R.string.facebook_video_error, Icon.WARNING);
				}				
				@Override
				public void onPostRequestComplete() {
					hideDialog();
					MessageBox.show(R.string.success, R.string.facebook_video_success, Icon.WARNING);
				}				
				@Override
				public void onPostRequestCancelled() {}
			});
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login result to the Facebook SDK. Its listener, set in shareByFacebook, then
		// retries the share once.
		Facebook fb = FacebookManager.getInstance().getFacebook();
		fb.authorizeCallback(requestCode, resultCode, data);
	}
	
}
