/*
 * Calls resheduleAlarms on any broadcast it receives, arming the nearest birthday alarm from the
 * stored contacts again.
 */
package net.valtanor.facemeanimations.options;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenberel.utils.Log;

public class BootReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("On boot");
		BirthdaysActivity.resheduleAlarms(context);
	}

}
