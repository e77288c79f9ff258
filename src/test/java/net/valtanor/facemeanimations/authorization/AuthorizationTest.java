/*
 * Drives the account screens end to end against the StubServer. Before each test the network comes
 * up and the test waits until the current user reports authorized. Each account gets a random
 * email so tests do not collide on the server, which is shared for the whole JVM. The static
 * helpers open, account, submit and message are also used by AuthorizationFormsTest. Successful
 * flows end in assertMenuShows, which waits for User to hold the new email and then builds the
 * last screen the form started as an OptionsMenu.
 */
package net.valtanor.facemeanimations.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenberel.utils.UDID;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.menu.AboutActivity;
import net.valtanor.facemeanimations.model.User;
import net.valtanor.facemeanimations.options.BirthdaysActivity;
import net.valtanor.facemeanimations.options.OptionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account screens' jobs against the stand-in server; each test makes its own accounts. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {
	@Before
	public void networkUp() {
		HostSupport.networkUp();
		HostSupport.waitFor(() -> User.getCurrentUser().isAuthorized());
	}

	@Test
	public void optionsMenuLeadsToSignInAndBirthdays() {
		OptionsMenu menu = open(OptionsMenu.class);
		menu.findViewById(R.id.auth_button).performClick();
		// Each button starts exactly one screen, so getNextStartedActivity after each click
		// returns that button's intent.
		assertEquals(RootAuthorizationActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.birthdays_button).performClick();
		assertEquals(BirthdaysActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.back_button).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void rootScreenLeadsToEachForm() {
		RootAuthorizationActivity root = open(RootAuthorizationActivity.class);
		// Buttons and screens pair by index. The loop keeps the last intent, the help screen's, so
		// its title and content extras can be checked after the loop.
		int[] buttons = { R.id.enter_button, R.id.signup_button, R.id.restore_button, R.id.context_help };
		Class<?>[] screens = { AuthorizationActivity.class, RegistrationActivity.class, RecoverPasswordActivity.class, AboutActivity.class };
		Intent help = null;
		for (int i = 0; i < buttons.length; i++) {
			root.findViewById(buttons[i]).performClick();
			help = shadowOf(root).getNextStartedActivity();
			assertEquals(screens[i].getName(), help.getComponent().getClassName());
		}
		assertEquals(R.string.faceme_account, help.getIntExtra("title_res", 0));
		assertEquals(R.string.authorization_help, help.getIntExtra("content_res", 0));
		root.findViewById(R.id.back_button).performClick();
		assertTrue(root.isFinishing());
	}

	@Test
	public void registrationOpensTheMenuShowingTheEmail() {
		// A random login keeps registration from hitting an account another test already made on
		// the shared server.
		String login = UUID.randomUUID() + "@example.com";
		RegistrationActivity form = open(RegistrationActivity.class);
		submit(form, login, "pw", "pw");
		assertMenuShows(form, login);
	}

	@Test
	public void loginOpensTheMenuShowingTheEmail() throws Exception {
		// The account is registered from this device's UDID, so logging in needs no binding step.
		String login = account(UDID.id());
		AuthorizationActivity form = open(AuthorizationActivity.class);
		submit(form, login, "pw");
		assertMenuShows(form, login);
	}

	@Test
	public void loginOnADeviceNotBoundBindsIt() throws Exception {
		String login = account("another device");
		AuthorizationActivity form = open(AuthorizationActivity.class);
		submit(form, login, "pw");
		// From a device the account is not bound to, login first asks for binding. Confirming
		// sends the binding request, and confirming its success dialog leads on to the menu.
		HostSupport.waitFor(() -> message().equals(form.getString(R.string.must_bind_device)));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		HostSupport.waitFor(() -> message().equals(form.getString(R.string.bind_device_success)));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertMenuShows(form, login);

		// loginWithEmail returns an operation that is polled until FINISHED. A server code of 0 on
		// this second login shows the device is now bound.
		User.UserOperation again = User.getCurrentUser().loginWithEmail(login, "pw");
		HostSupport.waitFor(() -> again.getState() == User.OperationState.FINISHED);
		assertEquals(0, again.getServerResponse().get("code"));
	}

	static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Registers a new login (password "pw") on the server from the given device, as another copy of the app would. */
	static String account(String udid) throws Exception {
		String login = UUID.randomUUID() + "@example.com";
		// Posts the form body straight to "register" with URLConnection, bypassing the app.
		// Opening the input stream sends the request and waits for the answer, and the stream is
		// closed unread.
		URLConnection connection = new URL(HostSupport.server().baseUrl() + "register").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("login=" + login + "&password=pw&device=android&udid=" + udid).getBytes());
		}
		connection.getInputStream().close();
		return login;
	}

	/** Fills the form's fields in layout order and presses its action button. */
	static void submit(BaseActivity form, String... values) {
		// Fields are filled in this order and only as many as values are given, so the recovery
		// form gets one value, login gets two and registration gets three.
		EditText[] fields = { form.email, form.password, form.repeatPassword };
		for (int i = 0; i < values.length; i++) {
			fields[i].setText(values[i]);
		}
		// Clicking the action button runs the form's local checks and, if they pass, its request.
		form.actionButton.performClick();
	}

	static String message() {
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
		// A latest dialog without a messageView gives "", so waitFor conditions can compare
		// strings without a null check.
		return text == null ? "" : text.getText().toString();
	}

	/** The last screen the form started is the options menu, showing the login. */
	private static void assertMenuShows(Activity form, String login) {
		// Waits until User holds the login and the form has started at least one screen.
		HostSupport.waitFor(() -> login.equals(User.getCurrentUser().userEmail()) && shadowOf(form).peekNextStartedActivity() != null);
		Intent next = null;
		// Takes every started intent and keeps only the last one, which must be the options menu.
		for (Intent started; (started = shadowOf(form).getNextStartedActivity()) != null; next = started) {
		}
		OptionsMenu menu = Robolectric.buildActivity(OptionsMenu.class, next).setup().get();
		// The authorized_as label must end with the login, whatever text comes before it.
		assertTrue(((TextView) menu.findViewById(R.id.authorized_as)).getText().toString().endsWith(login));
	}
}
