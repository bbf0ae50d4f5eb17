/*
 * Reacts to system broadcasts for package install, package removal, user unlock and connectivity
 * change, and asks the push service to restart or to stop its socket. All of these broadcasts are
 * ignored during the silent period. Install and unlock only start the service when it is not
 * marked running. Connectivity changes either restart it or stop the socket, whichever way the
 * network went.
 */
package cn.evledex.pns.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.evledex.pns.sdk.data.BroadcastTransceiver;
import cn.evledex.pns.sdk.data.PNSSetting;
import cn.evledex.pns.sdk.util.PNSLoger;
import cn.evledex.pns.sdk.util.Utils;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The silent check comes first, so no broadcast can restart the connection during silent
        // time.
        if (PNSSetting.getInstance().isInSlientTime(ctx)) {
            PNSLoger.i("PNS_SDK", "reciver is on slient time!");
        } else {
            String action = intent.getAction();

            ServiceListener serviceListener = ServiceListener.getInstance();
            boolean isRunning = serviceListener.isRunning();

            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                PNSLoger.i("PNS_SDK", "new APK install...");
                if (!isRunning) {
                    PNSLoger.i("PNS_SDK",
                            "start from ACTION_PACKAGE_ADDED");
                    sendStart(ctx);
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // For package broadcasts the data URI has the form "package:<name>", so the
                // scheme-specific part is the package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                boolean isReplace = intent.getBooleanExtra(
                        Intent.EXTRA_REPLACING, false);
                PNSLoger.v("PNS_SDK",
                        "start for ACTION_PACKAGE_REMOVED，replacing：" + isReplace
                                + " ,packageName: " + packageName);
                String apkName = PNSSetting.getInstance().getAppName(ctx);
                PNSLoger.v("PNS_SDK", apkName);

                // Both branches only log, whether this app's own package was removed or replaced;
                // no service action follows.
                if (!isReplace && apkName != null && apkName.equals(packageName)) {
                    PNSLoger.v("PNS_SDK", "removed  oneself...");
                } else if (isReplace && apkName != null
                        && apkName.equals(packageName)) {
                    PNSLoger.v("PNS_SDK", "replacing  oneself...");
                }

            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                PNSLoger.i("PNS_SDK", "receiver USER_PRESENT broadcast");
                // Unlock starts the service only if a network is connected and the service is not
                // already running.
                if (Utils.ckIsNetAvailable(ctx)) {
                    if (!isRunning) {
                        PNSLoger.i("PNS_SDK", "receiver user_present net is available!");
                        sendStart(ctx);
                    }
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                PNSLoger.i("PNS_SDK", "receiver CONNECTIVITY_CHANGE broadcast");
                // A connectivity change sends a restart even if the service is already running. A
                // lost network sends a stop for the socket only.
                if (Utils.ckIsNetAvailable(ctx)) {
                    sendStart(ctx);
                } else {
                    sendStopSocket(ctx);
                }
            }
        }
    }

    private void sendStart(Context ctx) {
        BroadcastTransceiver.sendResatrtAction(ctx);
    }

    protected void sendStopSocket(Context ctx) {
        BroadcastTransceiver.sendStopAction(ctx);
    }
}
