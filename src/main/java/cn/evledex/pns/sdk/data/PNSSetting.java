/*
 * Keeps a daily silent window, set by a start hour and a length in hours, and schedules PushAlarm
 * alarms for its start and end. The window is stored as JSON through DDS. initSlient reloads it
 * and computes the bounds, and slientTimeProcess then sets the end alarm when now is inside the
 * window, or otherwise the next start alarm. init runs these two in that order and saves the
 * package name into Settings.System between them. setSlientTime computes, schedules and stores a
 * new window.
 */
package cn.evledex.pns.sdk.data;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import cn.evledex.pns.sdk.PushAlarm;
import cn.evledex.pns.sdk.util.PNSLoger;
import cn.evledex.pns.sdk.util.PushAction;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide silent-window state. The window starts at beginHour today, or yesterday while
 * yesterday's window is still on, and lasts duration hours, with bounds held in epoch seconds.
 * getInstance is not synchronized.
 */
public class PNSSetting {

    /**
     * Created lazily on first use; its fields hold the cached window.
     */
    private static PNSSetting pnsSetting = null;

    private int beginHour = 0;
    private int duration = 0;
    /**
     * past and future are in epoch seconds and stay 0 until a window is computed.
     */
    private long past = 0;
    private long future = 0;

    private PNSSetting() {
    }

    public static final PNSSetting getInstance() {
        if (pnsSetting == null) {
            pnsSetting = new PNSSetting();
        }
        return pnsSetting;
    }

    /**
     * past is today's beginHour at minute and second zero, or yesterday's while yesterday's window
     * has not ended. For example, beginHour 22 and duration 8 give future = past + 28800, which
     * reaches into the next day, so at 02:00 past is yesterday 22:00.
     */
    private void setPastAndFuture(int beginHour, int duration) {
        // Example: beginHour 8 and duration 2 at 12:00 put yesterday's start plus 7200 seconds at
        // yesterday 10:00. That is before now, so the day is added back and the window runs from
        // today 08:00 to 10:00.
        long nowSeconds = System.currentTimeMillis() / 1000;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowSeconds * 1000);
        cal.set(Calendar.HOUR_OF_DAY, beginHour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // 昨天开始的静默时段跨过零点且尚未结束时，以昨天的开始时间为准
        cal.add(Calendar.DAY_OF_YEAR, -1);
        if ((cal.getTimeInMillis() / 1000) + (duration * 60 * 60) < nowSeconds) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        past = cal.getTimeInMillis() / 1000;
        future = (cal.getTimeInMillis() / 1000) + (duration * 60 * 60);
    }

    public String getAppName(Context con) {
        // Reads back the value saveAppName stores under the same key.
        return Settings.System.getString(con.getContentResolver(), "cn.evledex.pns.appname");
    }

    public void init(Context context) {
        if (context != null) {
            // initSlient must run first, because slientTimeProcess uses the beginHour, duration,
            // past and future it loads.
            initSlient(context);

            saveAppName(context);

            slientTimeProcess(context);
        }
    }

    public void initSlient(Context context) {
        if (context != null) {
            // Expects JSON with integer fields beginHour and duration; a missing field or bad JSON
            // resets both to 0.
            String slientTime = new DDS(context, "/files/slienttime.lock").readSlientTime();
            if (!TextUtils.isEmpty(slientTime)) {
                JSONObject slientobj;
                try {
                    slientobj = new JSONObject(slientTime);
                    beginHour = slientobj.getInt("beginHour");
                    duration = slientobj.getInt("duration");

                    setPastAndFuture(beginHour, duration);
                } catch (JSONException e) {
                    // past and future keep their old values here, but a duration of 0 makes
                    // isInSlientTime and slientTimeProcess ignore them.
                    beginHour = 0;
                    duration = 0;
                    e.printStackTrace();
                }

            } else {
                // With no stored window, pending start and end alarms are cancelled so a removed
                // window stops firing.
                PushAlarm.getInstance(context).cancelAlarm(PushAction.PNS_SLIENT_START);
                PushAlarm.getInstance(context).cancelAlarm(PushAction.PNS_SLIENT_END);

                beginHour = 0;
                duration = 0;
                past = 0;
                future = 0;
            }
        }
    }

    public boolean isInSlientTime(Context context) {
        // Uses the cached bounds, which only initSlient and setSlientTime recompute, not each
        // call. Both ends count as inside the window.
        if (duration > 0) {

            long nowSeconds = System.currentTimeMillis() / 1000;

            if (nowSeconds >= past && nowSeconds <= future) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    public void saveAppName(Context context) {
        String appname = context.getPackageName();
        Settings.System.putString(context.getContentResolver(), "cn.evledex.pns.appname", appname);
    }

    public void setSlientTime(Context context, int beginHours, int duration) {
        if (context != null) {
            // Bounds come first because slientTimeProcess reads them. Storing comes last, so
            // initSlient later restores the same window.
            this.beginHour = beginHours;
            this.duration = duration;


            setPastAndFuture(this.beginHour, this.duration);
            slientTimeProcess(context);
            new DDS(context, "/files/slienttime.lock").saveSlientTime(beginHours, duration);
        }
    }

    public void slientTimeProcess(Context context) {
        // A duration of 0 or less neither schedules nor cancels any alarm.
        if (duration > 0) {
            long nowSeconds = System.currentTimeMillis() / 1000;

            if (nowSeconds >= past && nowSeconds <= future) {
                // Example: for a window from 22:00 to 06:00 checked at 02:00, the end alarm is
                // 14400 seconds away.
                int seconds = (int) (future - nowSeconds);

                PushAlarm.getInstance(context).cancelAlarm(PushAction.PNS_SLIENT_END);
                PushAlarm.getInstance(context).registerAlarm(PushAction.PNS_SLIENT_END, seconds);
                PNSLoger.v("PNS", "距离静默结束时间还剩：" + seconds + "秒");
            } else if (nowSeconds < past) {
                // Example: beginHour 22 and duration 2 at 10:00 give past as today 22:00, so the
                // start alarm is 43200 seconds away.
                int seconds = (int) (past - nowSeconds);

                PushAlarm.getInstance(context).cancelAlarm(PushAction.PNS_SLIENT_START);
                PushAlarm.getInstance(context).registerAlarm(PushAction.PNS_SLIENT_START, seconds);
                PNSLoger.v("PNS", "距离静默时间还剩：" + seconds + "秒");
            } else if (nowSeconds > future) {
                // Today's silent window is over; schedule the start for the same hour tomorrow
                Calendar cal = Calendar.getInstance();
                // Example: beginHour 8 and duration 2 at 12:00 give tomorrow 08:00, which is 72000
                // seconds ahead.
                cal.setTimeInMillis(past * 1000);
                cal.add(Calendar.DAY_OF_YEAR, 1);
                int seconds = (int) ((cal.getTimeInMillis() / 1000) - nowSeconds);

                PushAlarm.getInstance(context).cancelAlarm(PushAction.PNS_SLIENT_START);
                PushAlarm.getInstance(context).registerAlarm(PushAction.PNS_SLIENT_START, seconds);
                PNSLoger.v("PNS", "距离静默时间还剩：" + seconds + "秒");
            }
        }
    }
}
