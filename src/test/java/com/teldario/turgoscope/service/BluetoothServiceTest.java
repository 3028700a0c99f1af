/*
 * Feeds raw notification frames straight into BluetoothService's GATT callback and checks two
 * things: the broadcast actions each frame produces and the reading left in MyApplication. Frames
 * of format 001 start d0c2 and frames of format 002 start fffe. The 002 test first stores name1 as
 * the connected name. Each frame call clears earlier broadcasts, so every assertion sees only the
 * actions of that one frame.
 */
package com.teldario.turgoscope.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.util.PreferenceUtils;
import com.teldario.turgoscope.util.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The two frame formats the meters send, as BluetoothService reads them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private BluetoothService service;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // create() runs only the service's onCreate. Frames reach mGattcallback directly, so no
        // device or connection is involved.
        service = Robolectric.buildService(BluetoothService.class).create().get();
    }

    /** Feeds one frame and returns the actions it broadcast. */
    private List<String> frame(String hex) {
        shadowOf(app).clearBroadcastIntents();
        // The characteristic carries the WRITE_CHARA UUID with no properties or permissions. The
        // gatt passed below is null, so these frames must be parsed without touching it.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
                UUID.fromString(BluetoothService.WRITE_CHARA), 0, 0);
        ch.setValue(StringUtils.hexStringToByteArray(hex));
        service.mGattcallback.onCharacteristicChanged(null, ch);
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static String values() {
        // Formatted as high/low/heart, e.g. "150/95/72".
        return MyApplication.high_press + "/" + MyApplication.low_press + "/" + MyApplication.heart;
    }

    @Test
    public void format001ByExactLength() {
        assertEquals(List.of("send_succ"), frame("d0c20200002f"));
        assertEquals(List.of("device_busy"), frame("d0c202ffff9b"));
        // The cuff byte 0x78 (120) lands in low_press while high and heart read 0, giving
        // "0/120/0".
        assertEquals(List.of("testing"), frame("d0c2050100780000"));
        assertEquals("0/120/0", values());
        // Result bytes 0x96, 0x5f and 0x48 decode as 150/95/72.
        assertEquals(List.of("test_complete"), frame("d0c20602965f480000"));
        assertEquals("150/95/72", values());
        // The same frame with one extra byte broadcasts nothing: only the exact length is read.
        assertEquals(List.of(), frame("d0c20602966048000000"));
        // A second result frame right after test_complete broadcasts nothing. Its values still
        // land, though, since 0x97 makes the high 151.
        assertEquals(List.of(), frame("d0c20602975f480000"));
        assertEquals("151/95/72", values());
        // A 0x04 in the fifth byte is an error, and so is a result whose high is 0 in the next
        // line.
        assertEquals(List.of("test_error"), frame("d0c206020400000000"));
        assertEquals(List.of("test_error"), frame("d0c20602005f480000"));
    }

    @Test
    public void format002ByMarkersAfterALiveFrame() {
        PreferenceUtils.setPrefString(app, BluetoothService.CONNECT_NAME, BluetoothService.name1);
        assertEquals(List.of("start_measure"), frame("fffe035350"));
        assertEquals(List.of("REtest"), frame("fffe035653"));
        // A result frame arriving before any live cuff frame is ignored.
        assertEquals(List.of(), frame("fffe0802000090005548"));
        assertEquals(List.of("testing"), frame("fffe0501000050"));
        // The live frame's last byte, 0x50, gives the 80.
        assertEquals(80, MyApplication.low_press);
        assertEquals(List.of("test_complete"), frame("fffe0802000090005548"));
        // The result bytes 0x90, 0x55 and 0x48 give 144/85/72.
        assertEquals("144/85/72", values());
        // An error frame straight after a completed result is dropped. Only after a fresh live
        // frame does it raise test_error and store code 0x0a, which is 10.
        assertEquals(List.of(), frame("fffe0403000a"));
        frame("fffe0501000050");
        assertEquals(List.of("test_error"), frame("fffe0403000a"));
        assertEquals(10, PreferenceUtils.getPrefInt(app, "ERROR_CODE", 0));
        frame("fffe0501000050");
        assertEquals(List.of("test_error"), frame("fffe0802000000005548"));
        // Reading with a default of -1 shows that a 0 was written over the earlier 10: a zero high
        // is stored as error code 0.
        assertEquals(0, PreferenceUtils.getPrefInt(app, "ERROR_CODE", -1));
    }
}
