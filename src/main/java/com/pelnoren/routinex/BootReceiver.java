/*
 * Re-arms every stored routine's alarm through Scheduler.scheduleAll whenever this receiver gets a
 * broadcast.
 */
package com.pelnoren.routinex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        Scheduler.scheduleAll(ctx);
    }
}
