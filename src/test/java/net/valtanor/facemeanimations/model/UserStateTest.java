/*
 * Checks how a saved user state is read back on restart and what a refused login does to it.
 * Before startup the test application writes state.dat in the XOR'd, ampersand-separated form the
 * user reads. The test checks that email, balance and items were loaded and shown in the options
 * menu. It then raises the network and asks for the balance, and checks that the refusal clears
 * the login, items and balance, shows a dialog and rewrites state.dat with empty fields.
 */
package net.valtanor.facemeanimations.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.zenberel.utils.InputStreamUtils;

import java.io.OutputStream;

import net.valtanor.facemeanimations.HostApplication;
import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.options.OptionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The next start: the state a previous run saved is read back; its login, unknown to the server, is dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserStateTest.SavedStateApp.class)
public class UserStateTest {
	/** Leaves state.dat as a previous run saved it (email&password&session&balance&items, XOR'd) before the app starts. */
	public static class SavedStateApp extends HostApplication {
		@Override
		public void onCreate() {
			// Fields are URL-encoded, so the @ and the & inside the password travel as %40 and %26
			// and do not split the line; the email assertion below expects the decoded form.
			String line = "gone%40example.com&pw%26d&stale&7&a1,a2";
			char[] key = "XOR_KEY_PLACEHOLDER".toCharArray(), text = line.toCharArray();
			// Each character is XOR'd with the key character at index i modulo the key length, so
			// the key repeats along the line; the test reads the file back through User.xorMessage
			// and compares plain text.
			for (int i = 0; i < text.length; i++) {
				text[i] ^= key[i % key.length];
			}
			try (OutputStream out = openFileOutput("state.dat", Context.MODE_PRIVATE)) {
				out.write(new String(text).getBytes());
			} catch (Exception e) {
				// Failing to write the file stops the run here rather than letting the user start
				// from empty state.
				throw new RuntimeException(e);
			}
			super.onCreate();
		}
	}

	@Test
	public void readsTheSavedStateAndDropsARefusedLogin() throws Exception {
		User user = User.getCurrentUser();
		assertEquals("gone@example.com", user.userEmail());
		assertEquals(7, user.getBalance());
		// The last field, a1,a2, is a comma-separated list of purchased item ids.
		assertTrue(user.isItemPurchased("a1") && user.isItemPurchased("a2"));
		OptionsMenu menu = Robolectric.buildActivity(OptionsMenu.class).setup().get();
		TextView authorizedAs = (TextView) menu.findViewById(R.id.authorized_as);
		// The menu shows the loaded email at the end of its authorized-as text.
		assertTrue(authorizedAs.getText().toString().endsWith("gone@example.com"));

		// The server knows neither the session nor the login: the refresh is refused.
		HostSupport.networkUp();
		// The saved session and login are both unknown to the server, so this refresh is what
		// triggers the refusal.
		user.updateBalance();
		// BALANCE_UNKNOWN shows that the refused refresh dropped the balance read from the file.
		HostSupport.waitFor(() -> user.getBalance() == User.BALANCE_UNKNOWN);
		HostSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.reauthorization_impossible), ((TextView) dialog.findViewById(R.id.messageView)).getText().toString());
		assertNull(user.userEmail());
		// The purchased items were cleared along with the login.
		assertTrue(!user.isAuthorized() && !user.isItemPurchased("a1"));
		assertTrue(menu.findViewById(R.id.auth_button).isShown());
		// Read back, the rewritten file holds an empty email, password and session, a balance of
		// -1 and no items, so the refused login is not kept for the next start.
		assertEquals("&&&-1&", User.xorMessage(InputStreamUtils.toString(menu.openFileInput("state.dat"))));
	}
}
