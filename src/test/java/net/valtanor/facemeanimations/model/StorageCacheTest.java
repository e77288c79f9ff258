/*
 * Writes a cut-off content.xml into the app's files before Storage is first used. It then checks
 * that Storage starts with no items instead of failing, fetches the server's catalog, and rewrites
 * the cache with it. Storage.getInstance is first called only after the broken file is in place.
 */
package net.valtanor.facemeanimations.model;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import net.valtanor.facemeanimations.HostSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Storage started over a broken cached catalog (apart from StorageTest, which starts it over none). */
@RunWith(RobolectricTestRunner.class)
public class StorageCacheTest {
	@Test
	public void aBrokenCacheGivesWayToTheServersCatalog() throws Exception {
		HostSupport.storageMounted();
		Context app = RuntimeEnvironment.getApplication();
		try (OutputStream out = app.openFileOutput("content.xml", Context.MODE_PRIVATE)) {
			// The XML stops in the middle of a tag, so parsing the cache cannot succeed.
			out.write("<content><animation".getBytes());
		}
		assertTrue(Storage.getInstance().getAllAnimationsAndPacksSorted().isEmpty());
		// The server's catalog holds one pack, and its file names, such as party.png, then appear
		// in the rewritten cache.
		HostSupport.waitFor(() -> Storage.getInstance().getAnimationsPacks().size() == 1);
		assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "content.xml").toPath()), "UTF-8").contains("party.png"));
	}
}
