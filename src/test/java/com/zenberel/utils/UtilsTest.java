/*
 * Pins the observable rules of the value, file and network helpers in com.zenberel.utils, plus
 * IngameCurrency's plural names, under Robolectric. File helpers work in MApplication's files
 * directory. Network calls go to the base URL from HostSupport.server(), which starts the
 * StubServer on first use. The UDID test clears the class's private cache through reflection so
 * that each step computes the id again. Locale and density qualifiers are set per test with
 * @Config.
 */
package com.zenberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.IngameCurrency;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The com.zenberel.utils helpers that work on values, files and the network (and IngameCurrency's plurals). */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void phoneNumberFormsAndCall() {
		// Eleven digits with a leading 8, or ten bare digits, are valid; a seven-digit local
		// number is not.
		assertTrue(PhoneNumber.isValidNumber("8 (912) 345-67-89"));
		assertTrue(PhoneNumber.isValidNumber("9123456789"));
		assertFalse(PhoneNumber.isValidNumber("345-67-89"));
		// Normalising drops spaces and punctuation and turns the leading 8 into +7, so " 8 (912)
		// 345-67-89" becomes "+79123456789".
		assertEquals("+79123456789", PhoneNumber.toNormalizedForm(" 8 (912) 345-67-89"));
		assertEquals("+7(912)345-67-89", PhoneNumber.toDecoratedForm("79123456789"));
		assertEquals("79123456789", PhoneNumber.toPlainForm("+7 912 345 67 89"));
		assertEquals("(912) 345-67-89", PhoneNumber.toStupidForm("89123456789"));
		assertEquals("9123456789", PhoneNumber.toIdiotForm("+7(912)345-67-89"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// An empty number is refused with false.
		assertFalse(PhoneNumber.call(activity, ""));
		// A valid number starts ACTION_CALL with a tel: URI built from the normalised form, so "8
		// 912 345-67-89" dials "tel:+79123456789".
		assertTrue(PhoneNumber.call(activity, "8 912 345-67-89"));
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+79123456789", call.getData().toString());
	}

	@Test
	public void passwordSymbolsThenLength() {
		// Letters, digits and the listed symbols are all accepted together. "abc12" uses only
		// accepted characters yet gives WRONG_PASSWORD, while a space or Cyrillic letters give
		// WRONG_SYMBOLS, which matches the test name: symbols first, then length.
		assertEquals(Password.Hint.CORRECT, Password.isPasswordValid("a1~!@#$%^&*_=+?-"));
		assertEquals(Password.Hint.WRONG_PASSWORD, Password.isPasswordValid("abc12"));
		assertEquals(Password.Hint.WRONG_SYMBOLS, Password.isPasswordValid("abc 123"));
		assertEquals(Password.Hint.WRONG_SYMBOLS, Password.isPasswordValid("пароль12"));
	}

	@Test
	public void serializerRoundTrips() {
		// The list mixes a String, an Integer and an empty HashMap, and a round trip must give
		// back an equal list.
		ArrayList<Object> value = new ArrayList<Object>(Arrays.asList("a", 1, new HashMap<String, Long>()));
		assertEquals(value, Serializer.deserialize(Serializer.serialize(value)));
		// Two arbitrary bytes are not a valid stream and must surface as Serializer's own
		// SerializationException.
		assertThrows(Serializer.SerializationException.class, () -> Serializer.deserialize(new byte[] { 1, 2 }));

		// serializeToFile stores the value under the name plus ".data" in the files directory.
		Serializer.serializeToFile(value, "state");
		File file = new File(MApplication.getInstance().getFilesDir(), "state.data");
		assertTrue(file.isFile());
		assertEquals(value, Serializer.restoreFromFile("state"));
		// Serialising null deletes the file, and restoring a missing file gives null rather than
		// throwing.
		Serializer.serializeToFile(null, "state");
		assertFalse(file.exists());
		assertNull(Serializer.restoreFromFile("state"));
	}

	@Test
	public void englishPlurals() {
		assertEquals("smiley", IngameCurrency.currencyName(1));
		// English uses the singular only for 1: 21 and 0 both take the plural.
		assertEquals("smileys", IngameCurrency.currencyName(21));
		assertEquals("smileys", IngameCurrency.currencyName(0));
		// getTitle puts the count and a space in front of the form chosen for that count.
		assertEquals("1 smiley", CountableTitle.getTitle(1, R.string.currency_1, R.string.currenct_2_4, R.string.currency_5_0));
		assertEquals("5 smileys", CountableTitle.getTitle(5, R.string.currency_1, R.string.currenct_2_4, R.string.currency_5_0));
	}

	@Test
	@Config(qualifiers = "ru")
	public void russianPlurals() {
		// Indexes pair counts with forms. 1, 21 and 101 end in 1 and take the first form. 3 and 24
		// end in 2 to 4 and take the second. 5, 0 and the teens 11, 12, 112 and 114 take the
		// third, so the rule looks at the last two digits as well as the last one.
		int[] counts = { 1, 21, 101, 3, 24, 5, 0, 11, 12, 112, 114 };
		String[] forms = { "смайлик", "смайлик", "смайлик", "смайлика", "смайлика", "смайликов", "смайликов",
				"смайликов", "смайликов", "смайликов", "смайликов" };
		for (int i = 0; i < counts.length; i++) {
			assertEquals(forms[i], IngameCurrency.currencyName(counts[i]));
			assertEquals(counts[i] + " " + forms[i],
					CountableTitle.getTitle(counts[i], R.string.currency_1, R.string.currenct_2_4, R.string.currency_5_0));
		}
	}

	@Test
	public void parseUtilsLenientConverters() throws Exception {
		assertEquals(12, ParseUtils.objToInt("12"));
		// A string that does not fully parse gives 0 instead of an exception.
		assertEquals(0, ParseUtils.objToInt("12a"));
		// A double is truncated toward zero, so 3.9 becomes 3.
		assertEquals(3, ParseUtils.objToInt(3.9));
		assertEquals(0, ParseUtils.objToInt(JSONObject.NULL));
		assertTrue(ParseUtils.objToBoolean("TRUE"));
		// objToBoolean reads "TRUE" regardless of case and treats a non-zero number as true; null
		// is false.
		assertTrue(ParseUtils.objToBoolean(2));
		assertFalse(ParseUtils.objToBoolean(null));
		// 123456789012 is beyond int range, so objToLong has to parse it as a long.
		assertEquals(123456789012L, ParseUtils.objToLong("123456789012"));
		assertEquals(1.5, ParseUtils.objToDouble("1.5"), 0);
		assertEquals("7", ParseUtils.objToStr(7));
		assertNull(ParseUtils.objToStr(JSONObject.NULL));
		// A Boolean is not converted to an int; it throws ClassCastException.
		assertThrows(ClassCastException.class, () -> ParseUtils.objToInt(true));

		// The number inside "/Date(...)/" is taken as epoch milliseconds, including negative
		// values. A Long passes through unchanged, and an empty string gives 0.
		assertEquals(1330000000000L, ParseUtils.parseDate("/Date(1330000000000)/"));
		assertEquals(-1000L, ParseUtils.parseDate("/Date(-1000)/"));
		assertEquals(1234L, ParseUtils.parseDate(1234L));
		assertEquals(0L, ParseUtils.parseDate(""));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dipConvertorUsesDensity() {
		// At hdpi the density is 1.5, so 10 dp is 15 px and 15 px is 10 dp.
		assertEquals(15, DIPConvertor.dptopx(10));
		assertEquals(10, DIPConvertor.pxtodp(15));
	}

	@Test
	public void udidStableAndFromSavedFile() throws Exception {
		Field cached = UDID.class.getDeclaredField("sID");
		cached.setAccessible(true);
		// Clearing the cached static sID makes the next UDID.id() compute the id again.
		cached.set(null, null);
		Settings.Secure.putString(MApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		String id = UDID.id();
		// On a fresh start the id is "androidid|" followed by the name-based UUID of the
		// ANDROID_ID bytes.
		assertEquals("androidid|" + UUID.nameUUIDFromBytes("0123456789abcdef".getBytes(StandardCharsets.UTF_8)), id);
		// The same String instance comes back on a second call, so the value is cached after the
		// first computation.
		assertSame(id, UDID.id());
		File file = new File(MApplication.getInstance().getFilesDir(), "INSTALLATION");
		// The computed id is also written, as UTF-8, to INSTALLATION in the files directory.
		assertEquals(id, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		// As after a restart: the id comes from the saved file, not from the device.
		cached.set(null, null);
		// With the cache cleared and the file rewritten, the id comes from the file's contents
		// even though ANDROID_ID has not changed.
		Files.write(file.toPath(), "androidguid|saved".getBytes(StandardCharsets.UTF_8));
		assertEquals("androidguid|saved", UDID.id());
	}

	@Test
	public void sharedHttpClientGetPostAndFailure() throws Exception {
		String base = HostSupport.server().baseUrl();
		// Graph answers an OAuth error unless access_token arrives whole ("&" must be encoded).
		HttpResponse get = SharedHTTPClient.execute("get", base + "me/friends",
				Arrays.<NameValuePair>asList(new BasicNameValuePair("fields", "first_name last_name"), new BasicNameValuePair("access_token", "&")));
		// The method name is matched regardless of case: "get" here and "POST" below both work.
		assertEquals(200, get.getStatusLine().getStatusCode());
		// A response with no entity counts as an empty body.
		String body = get.getEntity() == null ? "" : EntityUtils.toString(get.getEntity());
		assertFalse(body, body.contains("OAuthException"));

		HttpResponse post = SharedHTTPClient.execute("POST", base + "forgot",
				Arrays.<NameValuePair>asList(new BasicNameValuePair("login", "nobody+1@example.com")));
		// The server answers the unknown login with JSON whose code is 1.
		assertEquals(1, new JSONObject(EntityUtils.toString(post.getEntity())).getInt("code"));

		// A server's error status comes back as it is; only a failed request gives null.
		HttpResponse missing = SharedHTTPClient.executeGet(base + "no-such-file", null);
		assertEquals(404, missing.getStatusLine().getStatusCode());
		// The 404 body is consumed so the shared client's connection is released before the next
		// requests.
		if (missing.getEntity() != null) {
			missing.getEntity().consumeContent();
		}
		assertNull(SharedHTTPClient.executeGet("http://127.0.0.1:1/", null));
		assertNull(SharedHTTPClient.executePost("http://127.0.0.1:1/forgot", null));
	}
}
