package net.valtanor.facemeanimations.model;

import android.widget.TextView;

import java.lang.reflect.Proxy;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.options.OptionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A signed-in user's calls against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
	private final User user = User.getCurrentUser();
	private OptionsMenu screen;

	@Before
	public void signedIn() {
		HostSupport.networkUp();
		if (!user.isAuthorized()) {
			user.loginWithUDID();
		}
		HostSupport.waitFor(() -> user.isAuthorized() && user.getBalance() != User.BALANCE_UNKNOWN);
		screen = Robolectric.buildActivity(OptionsMenu.class).setup().get();
	}

	@Test
	public void aForgottenSessionIsRefreshedAndTheCallRetried() {
		int before = user.getBalance();
		HostSupport.server().expireSessions();
		user.addMoney(5);
		HostSupport.waitFor(() -> user.getBalance() == before + 5);
	}

	@Test
	public void buyingAtAPriceNotTheCatalogsShowsInvalidPrice() {
		ListItem item = (ListItem) Proxy.newProxyInstance(ListItem.class.getClassLoader(), new Class<?>[] { ListItem.class },
				(proxy, method, args) -> method.getName().equals("getPrice") ? (Object) 5 : method.getName().equals("getId") ? "not-in-catalog" : "Nothing");
		user.buyItem(item, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		HostSupport.waitFor(() -> message().equals(screen.getString(R.string.invalid_price)));
	}

	private static String message() {
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
		return text == null ? "" : text.getText().toString();
	}
}
