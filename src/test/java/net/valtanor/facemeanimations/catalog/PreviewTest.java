/*
 * Robolectric tests that open Preview for one animation or for a pack, chosen by which extra the
 * intent carries, and check its title, price, buttons and what it plays. open waits, like the
 * catalog tests, until Storage holds the one pack before building the screen, and play reads the
 * link that a press of play starts.
 */
package net.valtanor.facemeanimations.catalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.create.SourceSelect;
import net.valtanor.facemeanimations.model.Animation;
import net.valtanor.facemeanimations.model.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	@Test
	public void animationPlaysItsVideoAndStartsCreating() {
		Preview preview = open(Preview.INTENT_PARAM_ANIMATION_ID, "wave");
		assertEquals("Wave", text(preview, R.id.animationTitle));
		assertEquals(View.GONE, preview.findViewById(R.id.animationPrice).getVisibility());
		// With one animation there is nothing to step to, so next stays invisible.
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.next_btn).getVisibility());
		preview.findViewById(R.id.play2_btn).performClick();
		assertEquals(View.GONE, preview.findViewById(R.id.preview_btn).getVisibility());
		// This relies on wave being first in the sorted list.
		Animation wave = (Animation) Storage.getInstance().getAllAnimationsAndPacksSorted().get(0);
		assertEquals(wave.getVideoFilepath().getAbsolutePath(), shadowOf((android.widget.VideoView) preview.findViewById(R.id.video_view)).getVideoPath());
		assertEquals("Create", text(preview, R.id.create_btn));
		preview.findViewById(R.id.create_btn).performClick();
		Intent create = shadowOf(preview).getNextStartedActivity();
		assertEquals(SourceSelect.class.getName(), create.getComponent().getClassName());
		// The Animation itself travels to SourceSelect as a serializable extra.
		assertEquals(wave, create.getSerializableExtra(SourceSelect.INTENT_PARAM_ANIMATION));

		// An id Storage does not know makes Preview finish at once.
		assertTrue(open(Preview.INTENT_PARAM_ANIMATION_ID, "gone").isFinishing());
	}

	@Test
	public void packIsBrowsedBothWaysAndOpensYoutubeLinks() {
		Preview preview = open(Preview.INTENT_PARAM_PACK_ID, "party");
		assertEquals("Party Pack", text(preview, R.id.animationTitle));
		assertEquals("80", text(preview, R.id.animationPrice));
		assertEquals("Buy", text(preview, R.id.create_btn));
		// A pack plays through links rather than local files: each press starts a view intent
		// whose v query parameter names the video.
		assertEquals("faceme-spin", play(preview));
		// prev from the first video reaches twist, so browsing wraps round the ends in both
		// directions.
		preview.findViewById(R.id.prev_btn).performClick();
		assertEquals("faceme-twist", play(preview));
		preview.findViewById(R.id.next_btn).performClick();
		assertEquals("faceme-spin", play(preview));
		preview.findViewById(R.id.next_btn).performClick();
		assertEquals("faceme-twist", play(preview));

		HostSupport.networkDown();
		// Without network play starts nothing and a dialog titled No connection appears instead.
		assertNull(play(preview));
		assertEquals("No connection", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleView)).getText().toString());
	}

	private static Preview open(String param, String id) {
		HostSupport.storageMounted();
		HostSupport.networkUp();
		HostSupport.waitFor(() -> Storage.getInstance().getAnimationsPacks().size() == 1);
		return Robolectric.buildActivity(Preview.class, new Intent().putExtra(param, id)).setup().get();
	}

	/** Presses play and gives the video id of the link it opens, if any. */
	private static String play(Preview preview) {
		preview.findViewById(R.id.play2_btn).performClick();
		Intent view = shadowOf(preview).getNextStartedActivity();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
		// the link of this press; null means nothing started.
		return view == null ? null : view.getData().getQueryParameter("v");
	}

	private static String text(Preview preview, int id) {
		return ((TextView) preview.findViewById(id)).getText().toString();
	}
}
