/*
 * Starts DownloadService for a file that the StubServer does not hold and listens for its answer
 * through an android.os.Messenger. The handler puts the reply's arg1 into an array that
 * HostSupport.waitFor polls. The reply must be RESULT_DOWNLOAD_FAILED, and no file may be left at
 * the local path.
 */
package com.zenberel.utils;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

import net.valtanor.facemeanimations.HostSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	@Test
	public void missingFileIsReportedAsFailedAndNotStored() {
		// Zero stands for "no reply yet", so the wait cannot tell a reply whose arg1 is 0 from no
		// reply at all.
		final int[] reply = {0};
		File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.png");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
				.putExtra(DownloadService.EXTRA_REMOTE_URL, HostSupport.server().baseUrl() + "missing.png")
				.putExtra(DownloadService.EXTRA_LOCAL_FILEPATH, local.getAbsolutePath())
				.putExtra(DownloadService.EXTRA_MESSENGER, new Messenger(new Handler(Looper.getMainLooper()) {
					// The handler is bound to the main looper, which waitFor idles on every poll,
					// so the reply is delivered while the test is waiting.
					public void handleMessage(Message msg) {
						reply[0] = msg.arg1;
					}
				}));
		// The service gets the intent through startCommand with flags 0 and start id 1, as the
		// system would pass them.
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		HostSupport.waitFor(() -> reply[0] != 0);
		assertEquals(DownloadService.RESULT_DOWNLOAD_FAILED, reply[0]);
		assertFalse(local.exists());
	}
}
