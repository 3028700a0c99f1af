/*
 * Turns each broadcast this receiver gets into an Event carrying the current connectivity from
 * Tools.isNetworkConnected, posted on the default EventBus so subscribers read the state rather
 * than the intent.
 */
package com.teldario.turgoscope;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teldario.turgoscope.config.Event;
import com.teldario.turgoscope.util.Tools;

import org.greenrobot.eventbus.EventBus;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Event event = new Event();
        event.connected = Tools.isNetworkConnected(context);
        EventBus.getDefault().post(event);
    }
}
