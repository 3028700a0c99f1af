/*
 * Gathers the action names the app's local broadcasts use into one IntentFilter, so a receiver
 * registered with it hears all of them.
 */
package com.teldario.turgoscope.config;

import android.content.IntentFilter;

public class Config {

    // Every action the app's receivers switch on.
    private static final String[] ACTIONS = {
            "find_device", "get_member", "success", "disconnected", "shoudong_duankai",
            "login_succ", "refresh_member", "refresh_local", "testing", "test_complete",
            "test_error", "device_busy", "scrolling", "no_member", "REtest", "start_measure",
            "send_succ", "refresh_data", "refresh_local_data", "show_data"
    };

    /**
     * Builds a new filter on each call holding all 20 actions, so callers may change their copy
     * without affecting others.
     */
    public static IntentFilter getfilter() {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        return filter;
    }
}
