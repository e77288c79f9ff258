/*
 * Covers the launch screen's release and debug paths, the main menu's buttons, and the about and
 * help screens. Launch timing is driven by advancing the main looper's clock with idleFor.
 * getNextStartedActivity takes launches off the shadow's queue one at a time, so each assertion
 * uses up exactly the launch it checks.
 */
package net.valtanor.facemeanimations.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.catalog.CatalogActivity;
import net.valtanor.facemeanimations.gallery.GalleryActivity;
import net.valtanor.facemeanimations.options.OptionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Test
	public void releaseLaunchPlaysTheIntroThenOpensTheMenu() {
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// After one second nothing has started. At three seconds in total the presents view is
		// gone, and the menu still waits for the intro to end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, splash.findViewById(R.id.presentsView).getVisibility());
		assertNull(shadowOf(splash).getNextStartedActivity());

		VideoView intro = (VideoView) splash.findViewById(R.id.videoView);
		// The intro is set by a resource uri that ends in the raw resource id.
		assertTrue(shadowOf(intro).getVideoURIString().endsWith("/" + R.raw.intro));
		// Firing the completion listener ends the intro, which starts the menu and finishes the
		// splash.
		shadowOf(intro).getOnCompletionListener().onCompletion(null);
		assertEquals(MainMenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void debugLaunchGoesStraightToTheMenu() {
		// The debuggable flag is set before the activity is built, so the splash skips the intro
		// and has the menu started within three seconds of looper time.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MainMenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void eachMenuButtonOpensItsScreen() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertOpens(menu, R.id.startButton, CatalogActivity.class);
		assertOpens(menu, R.id.galleryButton, GalleryActivity.class);
		assertOpens(menu, R.id.optionsButton, OptionsMenu.class);
		assertOpens(menu, R.id.helpButton, AboutActivity.class);
		// Help and about both open AboutActivity, and the next test checks how the two differ.
		assertOpens(menu, R.id.about_btn, AboutActivity.class);
		// The handler is called directly with a null view and must start an ACTION_VIEW intent.
		menu.onFacebookClicked(null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());
	}

	/**
	 * Clicks one button and takes the launch it caused off the queue; a launch left behind would
	 * be read by the next check.
	 */
	private static void assertOpens(Activity menu, int buttonId, Class<?> screen) {
		menu.findViewById(buttonId).performClick();
		assertEquals(screen.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsItsTextInTheTemplateAndOtherGamesOnlyWhenAsked() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.onAboutClicked(null);
		// The menu's launch intent is passed to the new AboutActivity, so it gets the same extras.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals(about.getString(R.string.about_title), ((TextView) about.findViewById(R.id.helpTitle)).getText().toString());
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) about.findViewById(R.id.about_text_view)).getLastLoadDataWithBaseURL();
		assertTrue(page.data.contains(about.getString(R.string.about_text)));
		// The template's placeholder must be replaced by the about text, and the page must still
		// be an HTML document.
		assertTrue(!page.data.contains("?TEXT?") && page.data.contains("<html"));
		View otherGames = about.findViewById(R.id.others_games_btn);
		assertEquals(View.VISIBLE, otherGames.getVisibility());
		otherGames.performClick();
		OtherGamesActivity games = Robolectric.buildActivity(OtherGamesActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		games.findViewById(R.id.other_game1).performClick();
		// Each game button opens a store page through a view intent.
		assertTrue(shadowOf(games).getNextStartedActivity().getData().toString().startsWith("https://play.google.com/store/apps/details?id="));

		menu.onHelpClicked(null);
		AboutActivity help = Robolectric.buildActivity(AboutActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// Opened as help, the same screen hides the other games button.
		assertEquals(View.GONE, help.findViewById(R.id.others_games_btn).getVisibility());
	}
}
