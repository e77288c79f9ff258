/*
 * Exercises a signed-in user's operations. Before each test it brings the network up, signs in by
 * device if needed, and waits until balance and item list are loaded; it then opens the options
 * menu so dialogs have a screen. The tests cover retrying after the server forgets sessions, reuse
 * of a running balance request, a login that runs to its end before the next queued operation, and
 * a price the catalog rejects.
 */
package net.valtanor.facemeanimations.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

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
		// All three conditions must hold: a sign-in that is authorized but has not yet loaded
		// balance or items would let tests start on unknown values.
		HostSupport.waitFor(() -> user.isAuthorized() && user.getBalance() != User.BALANCE_UNKNOWN && user.timeSinceLastItemsUpdate() < 60000);
		screen = Robolectric.buildActivity(OptionsMenu.class).setup().get();
	}

	/**
	 * The balance must rise by exactly 5, which shows the session was renewed and addMoney sent
	 * again after it first failed.
	 */
	@Test
	public void aForgottenSessionIsRefreshedAndTheCallRetried() {
		int before = user.getBalance();
		HostSupport.server().expireSessions();
		user.addMoney(5);
		HostSupport.waitFor(() -> user.getBalance() == before + 5);
	}

	@Test
	public void aRunningBalanceRequestIsNotStartedTwice() {
		User.UserOperation balance = user.updateBalance();
		// A second request made while the first is running returns the same operation object
		// instead of starting another.
		assertSame(balance, user.updateBalance());
		// The test waits for the shared operation to finish so that it does not leave a request
		// running when the test ends.
		HostSupport.waitFor(() -> balance.getState() == User.OperationState.FINISHED);
	}

	@Test
	public void aLoginThatCancelsABalanceRequestRunsAloneToItsEnd() {
		user.updateBalance();
		User.UserOperation login = user.loginWithUDID();
		User.OperationState[] loginWhenNextRuns = { null };
		// The observer records the login's state at addMoney's first notification and keeps that
		// value; later notifications leave it unchanged.
		user.addMoney(1).addObserver(op -> loginWhenNextRuns[0] = loginWhenNextRuns[0] == null ? login.getState() : loginWhenNextRuns[0]);
		HostSupport.waitFor(() -> loginWhenNextRuns[0] != null);
		// FINISHED there means the login ran to its end before the queued addMoney reported
		// anything.
		assertEquals(User.OperationState.FINISHED, loginWhenNextRuns[0]);
	}

	@Test
	public void buyingAtAPriceNotTheCatalogsShowsInvalidPrice() {
		Animation.AnimationBuilder builder = new Animation.AnimationBuilder();
		builder.setId("not-in-catalog");
		builder.addTitle("en", "Nothing");
		builder.setCoordsFileURL("coords");
		builder.setVideoFileURL("video");
		builder.setPreviewImageURL("preview");
		builder.setPrice(5);
		// Price 5 for an id outside the catalog; the confirmation dialog's positive button sends
		// the purchase, and the server's refusal must show as the invalid-price message.
		user.buyItem(builder.build(), null);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		HostSupport.waitFor(() -> shown(screen.getString(R.string.invalid_price)));
	}

	private static boolean shown(String message) {
		// Every shown dialog is checked, not only the latest, so the match holds whichever dialog
		// was opened last.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView text = (TextView) dialog.findViewById(R.id.messageView);
			if (text != null && text.getText().toString().equals(message)) {
				return true;
			}
		}
		return false;
	}
}
