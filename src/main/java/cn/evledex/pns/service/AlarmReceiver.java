/*
 * Handles scheduled alarm broadcasts. If the push service is not marked running, it only calls
 * callAlarmAction and goes no further. Otherwise heartbeat and reconnect alarms are forwarded
 * unless the current time is in the silent period. The start and end of the silent period are
 * forwarded as "slient_start" and "slient_end", the strings PushService.alarmProcess matches.
 */
package cn.evledex.pns.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.evledex.pns.sdk.data.BroadcastTransceiver;
import cn.evledex.pns.sdk.data.PNSSetting;
import cn.evledex.pns.sdk.util.PNSLoger;
import cn.evledex.pns.sdk.util.PushAction;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// The flag comes from the ServiceListener singleton, which PushService sets in onCreate
		// and clears in onDestroy.
		if (!ServiceListener.getInstance().isRunning()) {
			BroadcastTransceiver.callAlarmAction(ctx);
		} else {
			String action = intent.getAction();
			if (action.equals(PushAction.PNS_HEARTBEAT)) {
				if (PNSSetting.getInstance().isInSlientTime(ctx)) {
					PNSLoger.i("PNS_SDK", "heat is in slient time!");
				} else {
					PNSLoger.i("PNS_SDK", "heat time is coming...");
					BroadcastTransceiver.sendHeartAction(ctx);
				}
			} else if (action.equals(PushAction.PNS_RECONNECT)) {
				PNSLoger.i("PNS_SDK", "reconnect time is coming...");
				if (PNSSetting.getInstance().isInSlientTime(ctx)) {
					PNSLoger.i("PNS_SDK", "reconnect is is slient time!");
				} else {
					BroadcastTransceiver.sendReconnAction(ctx);
				}
			} else if (action.equals(PushAction.PNS_SLIENT_START)) {
				// slientTimeProcess runs before the service is told the silent period has begun.
				PNSSetting.getInstance().slientTimeProcess(ctx);
				BroadcastTransceiver
						.sendAlarmAction(ctx, "slient_start");
				PNSLoger.i("PNS_SDK", "Slient time is now");
			} else if (action.equals(PushAction.PNS_SLIENT_END)) {
				PNSLoger.i("PNS_SDK", "Slient time is over");
				// Unlike heartbeat and reconnect, the end signal is not checked against silent
				// time.
				BroadcastTransceiver.sendAlarmAction(ctx, "slient_end");
			}
		}
	}
}
