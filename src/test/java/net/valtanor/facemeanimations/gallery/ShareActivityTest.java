/*
 * Opens the share screen on a freshly made clip before each test, then checks both routes it
 * offers. Mail goes through a system chooser. The Facebook route asks for sign-in once and then
 * posts the clip to the test server. Uploads run on AsyncTask's serial executor, so settle drains
 * that executor and then the main looper before a result dialog is read. Upload counts are always
 * measured as a difference from the count taken before the first click.
 */
package net.valtanor.facemeanimations.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.FacebookManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	private File clip;
	private ShareActivity share;

	@Before
	public void openShare() throws Exception {
		HostSupport.storageMounted();
		clip = GalleryActivityTest.clip("s.mp4");
		Intent intent = new Intent().putExtra(ShareActivity.INTENT_PARAM_FILENAME, clip.getAbsolutePath());
		share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	/** Waits for the background tasks queued so far (they run one after another), then for what they posted. */
	private static void settle() throws Exception {
		// A no-op task queued behind the pending ones can only finish after them.
		FutureTask<Void> queued = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(queued);
		// The wait is bounded at 20 seconds, and get throws if the queue has not drained by then.
		queued.get(20, TimeUnit.SECONDS);
		// Idling runs what the tasks posted back, such as the result dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String message() {
		// Throws if no dialog has been shown yet.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView)).getText().toString();
	}

	@Test
	public void emailOpensTheChooserOnTheClip() {
		// Mail is already selected when the screen opens, so a plain click mails.
		share.findViewById(R.id.yes_btn).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(share.getString(R.string.mail_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(share.getString(R.string.mail_message), send.getStringExtra(Intent.EXTRA_TEXT));
		// The stream extra is a file uri built from the clip's absolute path.
		assertEquals("file://" + clip.getAbsolutePath(), String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void nothingChosenDoesNothingAndNoCloses() {
		((RadioButton) share.findViewById(R.id.mail)).setChecked(false);
		share.findViewById(R.id.yes_btn).performClick();
		assertNull(shadowOf(share).getNextStartedActivity());
		share.findViewById(R.id.no_btn).performClick();
		assertTrue(share.isFinishing());
	}

	@Test
	public void facebookSignsInOnceThenEachShareUploadsTheClip() throws Exception {
		// Dropping the stored authorization forces the sign-in step on the first share.
		FacebookManager.getInstance().dropAuthorization();
		((RadioButton) share.findViewById(R.id.facebook)).setChecked(true);
		int before = HostSupport.server().uploads().size();
		share.findViewById(R.id.yes_btn).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(share).getNextStartedActivityForResult();
		assertEquals("com.facebook.katana.ProxyAuth", signIn.intent.getComponent().getClassName());
		// Handing back a token with an expiry in seconds completes sign-in and lets the upload
		// start.
		shadowOf(share).receiveResult(signIn.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "token-7").putExtra("expires_in", "3600"));
		settle();
		List<byte[]> uploads = HostSupport.server().uploads();
		assertEquals(before + 1, uploads.size());
		// ISO-8859-1 maps each byte to one char, so the binary multipart body can be searched for
		// the token and file name without decoding errors.
		String body = new String(uploads.get(before), StandardCharsets.ISO_8859_1);
		assertTrue(body.contains("token-7") && body.contains("filename=\"s.mp4\""));
		assertEquals(share.getString(R.string.facebook_video_success), message());

		// Later shares start no sign-in activity, and each adds one upload: three in total.
		for (int i = 0; i < 2; i++) {
			share.findViewById(R.id.yes_btn).performClick();
			assertNull(shadowOf(share).getNextStartedActivityForResult());
			settle();
		}
		assertEquals(before + 3, HostSupport.server().uploads().size());
	}

	@Test
	public void anUploadWithoutATokenFails() throws Exception {
		Facebook facebook = FacebookManager.getInstance().getFacebook();
		// With the token cleared and an expiry of 0, no upload reaches the server and the error
		// message is shown.
		facebook.setAccessToken("");
		facebook.setAccessExpires(0);
		((RadioButton) share.findViewById(R.id.facebook)).setChecked(true);
		int before = HostSupport.server().uploads().size();
		share.findViewById(R.id.yes_btn).performClick();
		settle();
		assertEquals(before, HostSupport.server().uploads().size());
		assertEquals(share.getString(R.string.facebook_video_error), message());
	}
}
