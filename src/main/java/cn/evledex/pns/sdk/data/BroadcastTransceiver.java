/*
 * Turns SDK requests into work for PushService and for the alarm scheduler. Most methods build an
 * explicit Intent aimed at PushService. Each sets a broad action constant, puts a sub-command in
 * the "action" extra, and starts the service through the application context. The alarm methods
 * instead switch between the heartbeat and reconnect alarms held by PushAlarm, and
 * sendSpecifyBroadcast sends a broadcast with no target. Every method does nothing when the
 * context is null.
 */
package cn.evledex.pns.sdk.data;

import android.content.Context;
import android.content.Intent;

import cn.evledex.pns.sdk.PushAlarm;
import cn.evledex.pns.sdk.util.PushAction;
import cn.evledex.pns.sdk.util.PushConts;
import cn.evledex.pns.service.PushService;

public class BroadcastTransceiver
{

    public static void sendAlarmAction(Context context, String act)
    {
        if (context != null)
        {
            // Both the Intent and startService use the application context, so the request is tied
            // to the app rather than to the component that calls it.
            Intent intent = new Intent(context.getApplicationContext(), PushService.class);
            intent.setAction(PushAction.PNS_PUSH_TIME);
            // The caller's act is the sub-command under PNS_PUSH_TIME. sendHeartAction and
            // sendReconnAction send the fixed values "heartbeat" and "reconnect" in the same way.
            intent.putExtra("action", act);
            context.getApplicationContext().startService(intent);
        }
    }

    public static void callAlarmAction(Context context)
    {
        if (context != null)
        {
            // Cancels both timers and schedules neither, so no heartbeat or reconnect alarm fires
            // until sendHeartBroadcast or sendReconnBroadcast runs again.
            PushAlarm.getInstance(context).cancelAlarm(PushAction.PNS_HEARTBEAT);
            PushAlarm.getInstance(context).cancelAlarm(PushAction.PNS_RECONNECT);
        }
    }

    public static void sendBindAction(Context context, String uid)
    {
        if (context != null)
        {
            Intent intent = new Intent(context.getApplicationContext(), PushService.class);
            intent.setAction(PushAction.PNS_REPORT);
            // Bind and unbind share the PNS_REPORT action and differ only in this extra. The uid
            // is passed through as given, including null.
            intent.putExtra("action", "bind");
            intent.putExtra("uid", uid);
            context.getApplicationContext().startService(intent);
        }
    }

    public static void senUnBindAction(Context context, String uid)
    {
        if (context != null)
        {
            Intent intent = new Intent(context.getApplicationContext(), PushService.class);
            intent.setAction(PushAction.PNS_REPORT);
            intent.putExtra("action", "unbind");
            intent.putExtra("uid", uid);
            context.getApplicationContext().startService(intent);
        }
    }

    public static void sendStopAction(Context context)
    {
        if (context != null)
        {
            Intent intent = new Intent(context.getApplicationContext(), PushService.class);
            intent.setAction(PushAction.PNS_SERVICE);
            // The stop request uses PNS_SERVICE with "stopConnect" as its sub-command, while
            // sendResatrtAction below uses PNS_REGISTER and adds no extra.
            intent.putExtra("action", "stopConnect");
            context.getApplicationContext().startService(intent);

        }
    }

    public static void sendResatrtAction(Context context)
    {
        if (context != null)
        {
            Intent intent = new Intent(context.getApplicationContext(), PushService.class);
            intent.setAction(PushAction.PNS_REGISTER);
            context.getApplicationContext().startService(intent);
        }
    }

    public static void sendHeartBroadcast(Context context)
    {
        if (context != null)
        {
            // Heartbeat and reconnect timers are kept apart: switching to heartbeat cancels
            // reconnect first, and sendReconnBroadcast does the reverse.
            PushAlarm.getInstance(context).cancelAlarm(PushAction.PNS_RECONNECT);
            PushAlarm.getInstance(context).repeatAlarm(PushAction.PNS_HEARTBEAT,
                    PushConts.HEART_TIME);
        }
    }

    public static void sendReconnBroadcast(Context context)
    {
        if (context != null)
        {
            PushAlarm.getInstance(context).cancelAlarm(PushAction.PNS_HEARTBEAT);
            // Reconnect goes through registerAlarm, not the repeatAlarm used for heartbeats.
            PushAlarm.getInstance(context).registerAlarm(PushAction.PNS_RECONNECT,
                    PushConts.RECONNECT_TIME);
        }
    }

    public static void sendChangeDnsAction(Context context, String act)
    {
        if (context != null)
        {
            Intent intent = new Intent(context.getApplicationContext(), PushService.class);
            // Same shape as sendAlarmAction, but under PNS_CHANGE_DNS, with the caller's act as
            // the sub-command.
            intent.setAction(PushAction.PNS_CHANGE_DNS);
            intent.putExtra("action", act);
            context.getApplicationContext().startService(intent);
        }
    }

    public static void sendHeartAction(Context context)
    {
        if (context != null)
        {
            Intent intent = new Intent(context.getApplicationContext(), PushService.class);
            intent.setAction(PushAction.PNS_PUSH_TIME);
            intent.putExtra("action", "heartbeat");
            context.getApplicationContext().startService(intent);
        }
    }

    public static void sendReconnAction(Context context)
    {
        if (context != null)
        {
            Intent intent = new Intent(context.getApplicationContext(), PushService.class);
            intent.setAction(PushAction.PNS_PUSH_TIME);
            intent.putExtra("action", "reconnect");
            context.getApplicationContext().startService(intent);
        }
    }

    public static void sendSpecifyBroadcast(Context context, String action, String extraStr)
    {
        if (context != null)
        {
            // No component or package is set, so any receiver whose filter matches the action can
            // get this broadcast. A null or empty action or extra is simply left off.
            Intent intent = new Intent();
            if (null != action && action.length() > 0)
            {
                intent.setAction(action);
            }
            if (null != extraStr && extraStr.length() > 0)
            {
                intent.putExtra("action", extraStr);
            }
            context.getApplicationContext().sendBroadcast(intent);
        }
    }
}
