/*
 * Handles the notification's Pause action by pausing the transfer and redrawing the notification
 * as paused.
 */
package br.com.prinelin.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class TransferPause extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        TransferEngine.pause(context, "notification"); TransferEngine.notifyState(context);
    }
}
