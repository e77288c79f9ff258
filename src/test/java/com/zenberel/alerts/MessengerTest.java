/*
 * Drives Messenger and MessageBox through Robolectric activities to see when posted messages
 * become dialogs. Messages posted while there is no current activity, or while the splash is
 * current, must wait and then show once a MainMenuActivity resumes. Messages posted from another
 * thread while the main thread keeps draining the queue must all arrive. Builder buttons must pass
 * their which-code to the listener and close the dialog. The tests share MApplication's current
 * activity and ShadowDialog's record of shown dialogs, so the first two clear the current activity
 * before posting.
 */
package com.zenberel.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.menu.LoadingActivity;
import net.valtanor.facemeanimations.menu.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
	@Test
	public void messagePostedWithoutActivityOrOnTheSplashShowsWhenTheNextResumes() {
		// With no current activity there is nowhere to show a dialog, so the first message has to
		// stay queued.
		MApplication.setCurrentActivity(null);
		// Calls the singleton once so that it exists before the first message is posted.
		Messenger.getInstance();
		MessageBox.show("first", "posted with no activity");
		ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
		MessageBox.show("second", "posted on the splash");
		// Running every queued main-looper task and then finding no dialog shows that the splash
		// itself never displays either message.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		// The splash is paused before the menu starts, which is the hand-over a real activity
		// switch makes.
		splash.pause();

		Robolectric.buildActivity(MainMenuActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Both held messages show once the menu resumes. The latest dialog carries the second
		// text, so they show in the order they were posted.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("posted on the splash", text(ShadowDialog.getLatestDialog(), R.id.messageView));
	}

	@Test
	public void messagesPostedFromAnotherThreadWhileTheQueueIsShownAreNotLost() throws Exception {
		MApplication.setCurrentActivity(null);
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).create().get();
		// The poster thread posts 100 messages about 2 ms apart while the test thread keeps
		// draining, so posting and showing overlap for the whole run.
		Thread poster = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				MessageBox.show("title", "message " + i);
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
			}
		});
		poster.start();
		// Each pass shows whatever has been queued since the previous pass.
		while (poster.isAlive())
			Messenger.getInstance().onActivityDidAppear(menu);
		poster.join();
		// A last drain after join picks up messages posted after the final pass. Exactly 100 shown
		// dialogs means none were dropped and none were shown twice.
		Messenger.getInstance().onActivityDidAppear(menu);
		assertEquals(100, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void dialogButtonsCallTheirListenerAndDismiss() {
		Robolectric.buildActivity(MainMenuActivity.class).setup();
		final List<Integer> clicked = new ArrayList<Integer>();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clicked.add(which);
			}
		};
		// Both buttons share one listener. Clicking the negative one must record BUTTON_NEGATIVE
		// and also dismiss the dialog.
		new Messenger.MessageBuilder().setMessage("sure?").setPositiveButton(R.string.yes_btn, listener)
				.setNegativeButton(R.string.no_btn, listener).create().show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.negativeButton).performClick();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) clicked.get(0));
		assertFalse(dialog.isShowing());

		new Messenger.MessageBuilder().setMessage("sure?").setPositiveButton(R.string.yes_btn, listener).create().show();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.positiveButton).performClick();
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicked.get(1));
		assertFalse(dialog.isShowing());

		// With no buttons given, MessageBox.show falls back to one positive button labelled with
		// R.string.ok and hides the negative one. Its click dismisses the dialog without reaching
		// the earlier listener, so clicked still holds only two entries.
		MessageBox.show("title", "no options");
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(dialog.getContext().getString(R.string.ok), text(dialog, R.id.positiveButton));
		assertEquals(View.GONE, dialog.findViewById(R.id.negativeButton).getVisibility());
		dialog.findViewById(R.id.positiveButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(2, clicked.size());
	}

	/**
	 * Finds the view by id in the dialog's content and reads its text. A missing id gives null and
	 * then a NullPointerException.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
