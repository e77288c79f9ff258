/*
 * Checks the registration, login and recovery forms in the cases where nothing succeeds, using
 * AuthorizationTest's helpers against the StubServer. Before each test the network comes up and
 * the test waits until the current user reports authorized. Local input checks show exactly one
 * dialog at once. Server refusals arrive later, so those tests wait until the latest dialog shows
 * the expected message and then check that the form started no screen.
 */
package net.valtanor.facemeanimations.authorization;

import static net.valtanor.facemeanimations.authorization.AuthorizationTest.account;
import static net.valtanor.facemeanimations.authorization.AuthorizationTest.message;
import static net.valtanor.facemeanimations.authorization.AuthorizationTest.open;
import static net.valtanor.facemeanimations.authorization.AuthorizationTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.zenberel.utils.UDID;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The forms' checks and the refusals; no login succeeds here, so the forms stay open after a refusal. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationFormsTest {
	@Before
	public void networkUp() {
		HostSupport.networkUp();
		// Becoming authorized happens asynchronously after the network comes up, and the forms are
		// used only after it.
		HostSupport.waitFor(() -> User.getCurrentUser().isAuthorized());
	}

	@Test
	public void formsShowTheirOneMessageAndSendNothing() {
		RegistrationActivity form = open(RegistrationActivity.class);
		// Cases and messages pair by index: empty login, malformed email, empty password,
		// mismatched passwords, and finally a valid form with the network down. Each case passes
		// every check listed before it, so its message also shows the order in which the form
		// checks.
		String[][] cases = { { "", "pw", "pw" }, { "someone@nowhere", "pw", "pw" }, { "a@b.com", "", "" }, { "a@b.com", "pw", "px" },
				{ "a@b.com", "pw", "pw" } };
		int[] messages = { R.string.must_enter_login_msg, R.string.incorrect_login_msg, R.string.must_enter_password_msg,
				R.string.passwords_doesnt_match_msg, R.string.no_internet_message };
		for (int i = 0; i < cases.length; i++) {
			// The network goes down only for the last case, so every earlier refusal comes from a
			// local check.
			if (i == cases.length - 1) {
				HostSupport.networkDown();
			}
			int shown = ShadowDialog.getShownDialogs().size();
			submit(form, cases[i]);
			// Exactly one new dialog per submit: a failing check shows its message and nothing
			// else follows.
			assertEquals(1, ShadowDialog.getShownDialogs().size() - shown);
			assertEquals(form.getString(messages[i]), message());
		}
	}

	@Test
	public void wrongPasswordShowsInvalidLogin() throws Exception {
		AuthorizationActivity form = open(AuthorizationActivity.class);
		// The account was registered from this device's UDID, so a wrong password meets the plain
		// invalid-login refusal rather than a device prompt.
		submit(form, account(UDID.id()), "wrong");
		HostSupport.waitFor(() -> message().equals(form.getString(R.string.invalid_login)));
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void registeringATakenLoginShowsUserAlreadyExists() throws Exception {
		RegistrationActivity form = open(RegistrationActivity.class);
		// The login already exists on the server, so registering it again is refused with
		// user_already_exists.
		submit(form, account("another device"), "pw", "pw");
		HostSupport.waitFor(() -> message().equals(form.getString(R.string.user_already_exists)));
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void recoveryTellsWhetherTheLoginIsKnown() throws Exception {
		RecoverPasswordActivity form = open(RecoverPasswordActivity.class);
		// A login the server knows completes recovery. The unknown address is then refused, and
		// because message() always reads the latest dialog, the second wait sees only the newer
		// answer.
		submit(form, account("another device"));
		HostSupport.waitFor(() -> message().equals(form.getString(R.string.password_recovery_complete)));
		submit(form, "nobody@example.com");
		HostSupport.waitFor(() -> message().equals(form.getString(R.string.password_recovery_impossible)));
	}
}
