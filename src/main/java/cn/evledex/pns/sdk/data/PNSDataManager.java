/*
 * Builds the request objects for authentication and for uid bind or unbind from the app's manifest
 * meta-data and from files read through DDS. It also broadcasts received push messages back to the
 * app's own package. Each getter looks up the application info with GET_META_DATA. getAuthData
 * always returns an object, though its fields may be unset. The bind and unbind getters return
 * null when the meta-data is missing or the package lookup fails.
 */
package cn.evledex.pns.sdk.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.evledex.pns.sdk.protocol.PNSAppAuthProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidBindDevceIdProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidUnBindDevceIdProtocol;
import cn.evledex.pns.sdk.util.PNSLoger;
import cn.evledex.pns.sdk.util.PushAction;

public class PNSDataManager {
    /**
     * Context used by the getters and isHasUid; sendPNSData uses its own context parameter
     * instead.
     */
    private Context context;

    public PNSDataManager(Context context) {
        this.context = context;
    }

    public PNSAppAuthProtocol getAuthData() {

        PNSAppAuthProtocol entity = new PNSAppAuthProtocol();
        try {
            String packageName = context.getApplicationContext().getPackageName();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String appid = appInfo.metaData.getString("pnsid");
                // pnskey is read with get and toString, so a numeric meta-data value still yields
                // a key where getString would give null. pnsid uses getString.
                String appkey = (appInfo.metaData.get("pnskey") != null) ? appInfo.metaData.get("pnskey").toString() : null;
                String pkgname = (appInfo.metaData.getString("pnsname") != null) ? appInfo.metaData.getString("pnsname") : null;
                entity.setAppId(appid);
                entity.setAppKey(appkey);
                // When pnsname is absent or empty, the app's real package name is sent instead.
                if (!TextUtils.isEmpty(pkgname)) {
                    entity.setPkgName(pkgname);
                } else {
                    entity.setPkgName(packageName);
                }

                // The device id is left unset when the file yields null.
                String deviceId = new DDS(context, "/files/deviceid.lock").readDeviceId();
                if (deviceId != null)
                    entity.setDeviceId(deviceId);

                // The value stored here is the subscriber id reported by TelephonyManager.
                entity.setIMEI(telephonyManager.getSubscriberId());
                PNSLoger.i("PNS_SDK", "Prepare the Authentication Data");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return entity;
    }

    public PNSUidBindDevceIdProtocol getBindUIDData(String uid) {
        PNSUidBindDevceIdProtocol entity = null;
        try {
            String packageName = context.getApplicationContext().getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String appid = appInfo.metaData.getString("pnsid");
                // The entity is created only when meta-data exists, so a null result tells the
                // caller the request could not be built.
                entity = new PNSUidBindDevceIdProtocol();
                entity.setAppId(appid);
                entity.setUid(uid);
                PNSLoger.i("PNS_SDK", "To Bind Uid");
            }
        } catch (PackageManager.NameNotFoundException e) {
            PNSLoger.e("PNS_SDK", "getBindUIDData failed! uid:" + uid, e);
        }
        return entity;
    }

    public PNSUidUnBindDevceIdProtocol getUnBindUIDData(String uid) {
        PNSUidUnBindDevceIdProtocol entity = null;
        try {
            String packageName = context.getApplicationContext().getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String appid = appInfo.metaData.getString("pnsid");
                entity = new PNSUidUnBindDevceIdProtocol();
                entity.setAppId(appid);
                entity.setUid(uid);
                PNSLoger.i("PNS_SDK", "To unBind Uid");
            }
        } catch (PackageManager.NameNotFoundException e) {
            PNSLoger.e("PNS_SDK", "getUnBindUIDData failed! uid:" + uid, e);
        }
        return entity;
    }

    public boolean isHasUid() {

        // Any non-empty stored uid counts as bound; a null or empty value from the file gives
        // false.
        String puid = new DDS(context, "/files/puid.lock").readUid();
        if (!TextUtils.isEmpty(puid)) {
            return true;
        } else {
            return false;
        }

    }

    public void sendPNSData(Context context, String jsonStr, String topic) {
        // Shortcut that sends under PushAction.MESSAGE_RECEIVED.
        sendPNSData(context, PushAction.MESSAGE_RECEIVED, jsonStr, topic);
    }

    public void sendPNSData(Context context, String action, String jsonStr, String topic) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(PushAction.EXTRA_MESSAGE, jsonStr);
        intent.putExtra(PushAction.EXTRA_TOPIC, topic);
        // setPackage limits delivery to this app. Because the category equals the package name, a
        // receiver's intent filter must also list that category to match.
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        context.getApplicationContext().sendBroadcast(intent);
    }
}
