/*
 * Recomputes the stored alarm dates whenever this receiver fires and, unless the broadcast is
 * boot-completed, warns with a toast naming how many alarms were missed.
 */
package com.wellenex.wakemeR1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellenex.wakemeR1.R;
import com.wellenex.wakemeR1.data.DataAccess;
import com.wellenex.wakemeR1.data.Global;

public final class ReceiverInit extends BroadcastReceiver {

	@Override
	public void onReceive(Context hContext, Intent hIntent) {
	    String sAction = hIntent.getAction();
	    
		DataAccess hData = new DataAccess(hContext);
		
		// The return value is the missed count; zero shows nothing, one uses the single-alarm
		// message, more use the plural message with the count.
		int iMissedCount = hData.recalcAlarmDates(true);		
		if (iMissedCount > 0) {
			if (!sAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
				if (iMissedCount == 1) {
					Global.showWarningToast(hContext, hContext.getString(R.string.WarningAlarmsMissedSingle));
				}
				else {
					Global.showWarningToast(hContext, hContext.getString(R.string.WarningAlarmsMissedMulti, iMissedCount));
				}
			}
		}
		
		hData.deinit();
	}

}
