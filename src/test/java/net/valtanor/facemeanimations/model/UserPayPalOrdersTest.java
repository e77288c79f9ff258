/*
 * Checks that orders the server holds for the device's Google account are imported as purchases.
 * The test application adds that account before startup, so the user created at startup can see
 * it. The test waits for the first order's animation to turn bought, then checks that an animation
 * from a later order in the file did not.
 */
package net.valtanor.facemeanimations.model;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import net.valtanor.facemeanimations.HostApplication;
import net.valtanor.facemeanimations.HostSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = UserPayPalOrdersTest.AccountApp.class)
public class UserPayPalOrdersTest {
	/** The device has a Google account before the app (and so User) starts. */
	public static class AccountApp extends HostApplication {
		@Override
		public void onCreate() {
			// Only the account type marks it as a Google account; the name is just a sample value.
			shadowOf(AccountManager.get(this)).addAccount(new Account("player@example.com", "com.google"));
			super.onCreate();
		}
	}

	@Test
	public void payPalOrdersOfTheDeviceAccountCountAsBought() {
		// stubs/server/data/orders.json: jump, then a malformed order, then twist
		Animation dance = animation("jump");
		// The import runs in the background, so the test polls until the first order's animation
		// counts as bought before it checks the later one.
		HostSupport.waitFor(dance::isPurchased);
		// the malformed order stopped the import before twist
		assertFalse(animation("twist").isPurchased());
	}

	/**
	 * Only the id varies between calls; the fixed titles, URLs and price of 30 just fill the
	 * fields the builder is given.
	 */
	private static Animation animation(String id) {
		Animation.AnimationBuilder builder = new Animation.AnimationBuilder();
		builder.setId(id);
		builder.addTitle("en", id);
		builder.setCoordsFileURL("coords");
		builder.setVideoFileURL("video");
		builder.setPreviewImageURL("preview");
		builder.setPrice(30);
		return builder.build();
	}
}
