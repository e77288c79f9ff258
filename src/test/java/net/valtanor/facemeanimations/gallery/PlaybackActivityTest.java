/*
 * Opens the playback screen on a clip path passed in its intent, then checks that the clip plays
 * at once, what completion reveals, the share and back buttons, and the error shown for a file
 * that does not exist. Clips come from GalleryActivityTest.clip, so the video and its preview
 * frame are the ones registered there.
 */
package net.valtanor.facemeanimations.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.create.RenderingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
	/**
	 * The path goes in the extra the activity reads, and setup takes the activity through create,
	 * start and resume.
	 */
	private static PlaybackActivity play(File file) {
		Intent intent = new Intent().putExtra(PlaybackActivity.INTENT_PARAM_FILENAME, file.getAbsolutePath());
		return Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
	}

	@Test
	public void playsTheClipAtOnceThenShowsItsPreviewAgainAndSharesIt() throws Exception {
		HostSupport.storageMounted();
		File clip = GalleryActivityTest.clip("p.mp4");
		PlaybackActivity playback = play(clip);
		VideoView video = (VideoView) playback.findViewById(R.id.video_view);
		View preview = playback.findViewById(R.id.preview_btn);
		View playButton = playback.findViewById(R.id.play2_btn);
		assertEquals(clip.getAbsolutePath(), shadowOf(video).getVideoPath());
		// START without any click means playback begins during launch, while the preview and
		// replay button stay GONE.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(View.GONE, preview.getVisibility());
		assertEquals(View.GONE, playButton.getVisibility());

		// Calling the listener the activity registered plays the part of the clip reaching its
		// end.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertEquals(View.VISIBLE, playButton.getVisibility());
		// Completion also logs an interstitial request under the FaceMe tag.
		assertTrue(ShadowLog.getLogsForTag("FaceMe").stream().anyMatch(log -> log.msg.equals("Interstitial requested at After playback")));
		// The preview image is set after completion, so the test waits for its bitmap.
		HostSupport.waitFor(() -> GalleryActivityTest.thumb(preview) != null);

		playback.findViewById(R.id.share_btn).performClick();
		Intent share = shadowOf(playback).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(clip.getAbsolutePath(), share.getStringExtra(ShareActivity.INTENT_PARAM_FILENAME));
		playback.findViewById(R.id.back_btn).performClick();
		assertTrue(playback.isFinishing());
	}

	@Test
	public void aMissingFileShowsAnErrorAndFinishes() {
		HostSupport.storageMounted();
		// Opened from the gallery, whose screen shows the message.
		Robolectric.buildActivity(GalleryActivity.class).setup();
		// This file is never created, and the expected message is formatted with its absolute
		// path.
		File missing = new File(RenderingActivity.getStoragePath(), "missing.mp4");
		PlaybackActivity playback = play(missing);
		assertTrue(playback.isFinishing());
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
		assertEquals(playback.getString(R.string.error_cannot_open_file, missing.getAbsolutePath()), message.getText().toString());
	}
}
