/*
 * Schedules one-shot and repeating broadcasts of an action through the system AlarmManager,
 * limited to this app's package. A single instance is kept for the current application context and
 * replaced when a different one is passed in. Scheduling and cancelling rebuild the same broadcast
 * PendingIntent from the action alone, so cancelAlarm(action) matches whatever registerAlarm or
 * repeatAlarm set for that action.
 */
package cn.evledex.pns.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * 计时器：若干秒后广播指定的action，由AlarmReceiver接收
 */
public class PushAlarm {

    private static PushAlarm pushAlarm = null;

    private Context context;
    private AlarmManager alarmManager;

    private PushAlarm(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static synchronized PushAlarm getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Comparing the stored context lets a new Application (as each Robolectric test creates)
        // get an instance bound to it instead of a stale one.
        if (pushAlarm == null || pushAlarm.context != appContext) {
            pushAlarm = new PushAlarm(appContext);
        }
        return pushAlarm;
    }

    /**
     * seconds秒后广播一次action
     */
    public void registerAlarm(String action, int seconds) {
        // The 1000L keeps the product in long arithmetic, so a large seconds value cannot overflow
        // int; RTC_WAKEUP fires on wall-clock time even while the device sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L,
                getOperation(action));
    }

    /**
     * 每隔seconds秒广播一次action
     */
    public void repeatAlarm(String action, int seconds) {
        // The first broadcast comes one full interval from now, not immediately: for 160 seconds
        // the first is at now + 160000 ms, then every 160000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L,
                seconds * 1000L, getOperation(action));
    }

    public void cancelAlarm(String action) {
        alarmManager.cancel(getOperation(action));
    }

    private PendingIntent getOperation(String action) {
        // PendingIntents compare equal by action, package and request code, so the same action
        // always yields a PendingIntent that cancel() can match.
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
