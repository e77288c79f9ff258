/*
 * Robolectric tests for SelectImageActivity's choice of source and media, both through
 * SourceSelect and through CroppingSelect, a subclass that records the chosen file instead of
 * going on. A fake content provider under the authority gallery is registered before every test
 * and answers queries with file paths, so results can point at files the test wrote. Each test
 * starts a pick and takes the intent from Robolectric's started-for-result queue. It then hands
 * back a result with receiveResult and checks the temp file, the next screen or the dialog
 * message.
 */
package net.valtanor.facemeanimations.create;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SelectImageActivityTest {
	/** A screen that keeps the crop step, which SourceSelect turns off. */
	public static class CroppingSelect extends SelectImageActivity {
		/**
		 * Set by the overrides below; they stay null until a selection completes.
		 */
		File selected, video;

		@Override
		protected void onResume() {
			super.onResume();
			// The subclass also registers itself with MApplication as the current activity once
			// resumed.
			MApplication.setCurrentActivity(this);
		}

		@Override
		protected void onImageSelected(File image) {
			selected = image;
		}

		@Override
		protected void onVideoSelected(File video) {
			this.video = video;
		}
	}

	@Before
	public void gallery() {
		HostSupport.storageMounted();
		// The gallery's provider: content://gallery/<path> has that path in its DATA column, and
	// content://gallery?<query> no path.
		ShadowContentResolver.registerProviderInternal("gallery", new HostSupport.Provider() {
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(projection);
				// The row has one value, so the provider fits only a one-column projection; an
				// empty path puts null there, and the second half of the first test shows the
				// photo then read as a stream.
				cursor.addRow(new Object[] {uri.getPath().isEmpty() ? null : uri.getPath()});
				return cursor;
			}
		});
	}

	private static String latestMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView)).getText().toString();
	}

	@Test
	public void galleryPhotoIsCopiedToTheTempFileForAdjusting() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), new byte[] {1, 2, 3});
		SourceSelect select = Robolectric.buildActivity(SourceSelect.class).setup().get();
		select.selectFromGallery(null);
		Intent gallery = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + photo)));

		Intent adjust = shadowOf(select).getNextStartedActivity();
		assertEquals(AdjustImageActivity.class.getName(), adjust.getComponent().getClassName());
		File temp = new File(adjust.getStringExtra(AdjustImageActivity.INTENT_PARAM_FILENAME));
		// The copy goes to temp.png even for a .jpg source.
		assertEquals("temp.png", temp.getName());
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(temp.toPath()));

		// A photo with no file path is read from its provider.
		Uri noPath = Uri.parse("content://gallery?id=7");
		// This URI's path is empty, so DATA is null and the bytes come from this registered
		// stream.
		shadowOf(select.getContentResolver()).registerInputStream(noPath, new ByteArrayInputStream(new byte[] {7, 8}));
		select.selectFromGallery(null);
		shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(noPath));
		assertEquals(AdjustImageActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		// The same temp file is overwritten with the new bytes.
		assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(temp.toPath()));
	}

	@Test
	public void galleryVideoIsCopiedToTheTempFile() throws Exception {
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[] {4, 5, 6});
		CroppingSelect select = Robolectric.buildActivity(CroppingSelect.class).setup().get();
		// With every media type allowed, a dialog asks which to pick; the test finds the video
		// option by its text and clicks it.
		select.selectMedia(EnumSet.allOf(SelectImageActivity.MediaType.class), EnumSet.of(SelectImageActivity.Source.GALLERY));
		ArrayList<View> option = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(option,
				select.getString(R.string.camera_gallery_video), View.FIND_VIEWS_WITH_TEXT);
		option.get(0).performClick();
		Intent gallery = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals("video/*", gallery.getType());
		shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + clip)));
		// onVideoSelected received a copy with the clip's bytes.
		assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(select.video.toPath()));
	}

	@Test
	public void cancelledResultDoesNothingAndAFailedOneTellsSo() {
		SourceSelect select = Robolectric.buildActivity(SourceSelect.class).setup().get();
		select.selectFromGallery(null);
		Intent gallery = shadowOf(select).getNextStartedActivityForResult().intent;
		// A cancel shows no dialog and starts nothing.
		shadowOf(select).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		// The last screen started is still the gallery.
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(select).getNextStartedActivity().getAction());
		assertNull(ShadowDialog.getLatestDialog());

		select.selectFromGallery(null);
		gallery = shadowOf(select).getNextStartedActivityForResult().intent;
		// The provider returns /no/such.jpg, a path with no file, so the copy fails.
		shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/no/such.jpg")));
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(select).getNextStartedActivity().getAction());
		// The failure is shown as camera_cannot_get_image and AdjustImageActivity is not started.
		assertEquals(select.getString(R.string.camera_cannot_get_image), latestMessage());
	}

	@Test
	public void cameraPhotoGoesThroughTheCropAppWhereThereIsOne() {
		CroppingSelect select = Robolectric.buildActivity(CroppingSelect.class).setup().get();
		select.selectMedia(EnumSet.of(SelectImageActivity.MediaType.PHOTO), EnumSet.of(SelectImageActivity.Source.CAMERA));
		Intent camera = shadowOf(select).getNextStartedActivityForResult().intent;
		// Without an app for the crop action the user is told so and no image is passed on.
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(select.getString(R.string.camera_crop_not_available), latestMessage());
		assertNull(select.selected);

		ResolveInfo cropApp = new ResolveInfo();
		cropApp.activityInfo = new ActivityInfo();
		cropApp.activityInfo.packageName = "com.example.crop";
		cropApp.activityInfo.name = "com.example.crop.Crop";
		shadowOf(select.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.camera.action.CROP").setType("image/*"), cropApp);
		select.selectMedia(EnumSet.of(SelectImageActivity.MediaType.PHOTO), EnumSet.of(SelectImageActivity.Source.CAMERA));
		camera = shadowOf(select).getNextStartedActivityForResult().intent;
		Uri temp = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(select).getNextStartedActivityForResult();
		// The crop intent names the found app's class and carries the camera's output URI as data.
		assertEquals("com.example.crop.Crop", crop.intent.getComponent().getClassName());
		assertEquals(temp, crop.intent.getData());
		assertNull(select.selected);
		shadowOf(select).receiveResult(crop.intent, Activity.RESULT_OK, null);
		// After the crop returns, onImageSelected gets the camera's temp file.
		assertEquals(temp.getPath(), select.selected.getPath());
	}
}
