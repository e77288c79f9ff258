package net.valtanor.facemeanimations.model;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import net.valtanor.facemeanimations.HostSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPayPalOrdersTest {
	@Test
	public void payPalOrdersOfTheDeviceAccountCountAsBought() {
		// stubs/server/data/orders.json: anim_dance, then a malformed order, then anim_snow
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
		User.getCurrentUser();
		Animation dance = animation("anim_dance");
		HostSupport.waitFor(dance::isPurchased);
		// the malformed order stopped the import before anim_snow
		assertFalse(animation("anim_snow").isPurchased());
	}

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
