/*
 * Drives the first-start sign-in through the options menu. It attaches the money button, checks
 * that the balance is blank while offline, then raises the network and waits for the device
 * sign-in to show a balance of 50 and refresh the item list. It then checks the welcome dialog's
 * text and that the menu still shows the sign-in state of a user who has not logged in.
 */
package net.valtanor.facemeanimations.model;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.options.OptionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A first start: the user signs in by device when the network comes up (one test: it needs a user never signed in). */
@RunWith(RobolectricTestRunner.class)
public class UserSignInTest {
	@Test
	public void signsInByDeviceWhenTheNetworkComesUp() {
		OptionsMenu menu = Robolectric.buildActivity(OptionsMenu.class).setup().get();
		// Inflated with no parent and then added to the started menu activity, so that its balance
		// TextView sits in a live view hierarchy.
		View money = LayoutInflater.from(menu).inflate(R.layout.money_button, null);
		menu.addContentView(money, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView balance = (TextView) money.findViewById(R.id.text);
		// Empty text means no balance is known before the network comes up.
		assertEquals("", balance.getText().toString());

		HostSupport.networkUp();
		// The balance shows as plain digits, so 50 is the first balance the sign-in obtained.
		HostSupport.waitFor(() -> "50".equals(balance.getText().toString()));
		// Under a minute since the last items update shows that the sign-in also fetched the item
		// list, not only the balance.
		HostSupport.waitFor(() -> User.getCurrentUser().timeSinceLastItemsUpdate() < 60000);
		Dialog welcome = ShadowDialog.getLatestDialog();
		// The expected text is the welcome format string filled with the currency name for 50, the
		// same amount the balance shows.
		assertEquals(String.format(menu.getString(R.string.welcome_message), IngameCurrency.currencyName(50)),
				((TextView) welcome.findViewById(R.id.messageView)).getText().toString());
		// Signed in by device, not by login: the menu still offers the sign-in button.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.auth_button).getVisibility());
		// The authorized-as line stays hidden because no login email is known.
		assertEquals(View.GONE, menu.findViewById(R.id.authorized_as).getVisibility());
	}
}
