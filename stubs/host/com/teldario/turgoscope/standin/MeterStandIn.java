package com.teldario.turgoscope.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the BLE blood-pressure meter, which cannot be had here. It lives on Robolectric's
 * Bluetooth shadows and was written from the app's own calls and parsers (BluetoothService,
 * MeasureFragment): it turns up in the app's LE scan under its name, takes the GATT connection,
 * offers service 0000fff0 with characteristic 0000fff6 (notify and write), and answers the start
 * command with frames in its name's format that encode the reading it was handed: the cuff
 * pressure while measuring, then the result, or an error frame with a code when told to fail.
 * It answers the stop command too.
 */
public class MeterStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final String NAME_001 = "FSRKB_BT-001";
    public static final String NAME_002 = "FSRKB_BT-002";
    private static final long FRAME_GAP_MS = 300;

    private final boolean is001;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic characteristic;
    private boolean measuring;
    private int high = 120, low = 80, heart = 70;
    private int errorCode = -1;

    public MeterStandIn(String name, String address) {
        is001 = NAME_001.equals(name);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** The reading the next measurement ends with. */
    public void setReading(int high, int low, int heart) {
        this.high = high;
        this.low = low;
        this.heart = heart;
        errorCode = -1;
    }

    /** The next measurement ends in the device error with this code. */
    public void failWith(int code) {
        errorCode = code;
    }

    /** Comes into range: every LE scan running now sees the meter. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                appCallback.onCharacteristicWrite(g, ch, status);
                answer(ch.getValue());
            }
        });
        // The link comes up once connectGatt has returned to the app.
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(device.getAddress());
            }
        });
    }

    private void answer(byte[] command) {
        int first = command.length > 0 ? command[0] & 0xff : -1;
        if (is001 && command.length == 5 && first == 0xBE) {
            boolean start = (command[3] & 0xff) == 0xC0;
            if (!start) {
                stop();
            }
            send(0, frame(0xd0, 0xc2, 0x02, 0x00, 0x00, 0x2f));
            if (start) {
                measure();
            }
        } else if (!is001 && command.length == 2 && first == 0xFF && (command[1] & 0xff) == 0xA0) {
            if (!measuring) {
                send(0, frame(0xff, 0xfe, 0x03, 0x53, 0x50));
                measure();
            }
        } else if (!is001 && command.length == 20) {
            stop();
            send(0, frame(0xff, 0xfe, 0x03, 0x56, 0x53));
        }
    }

    /** The stop command ends a measurement: the frames still to come are dropped. */
    private void stop() {
        handler.removeCallbacksAndMessages(null);
        measuring = false;
    }

    /** Cuff pressure rising, then the result or the error. */
    private void measure() {
        measuring = true;
        int[] cuff = {60, 120, Math.min(high + 20, 255)};
        long at = FRAME_GAP_MS;
        for (int pressure : cuff) {
            send(at, is001
                    ? frame(0xd0, 0xc2, 0x05, 0x01, 0x00, pressure, 0x00, 0x00)
                    : frame(0xff, 0xfe, 0x05, 0x01, 0x00, 0x00, pressure));
            at += FRAME_GAP_MS;
        }
        byte[] last;
        if (is001) {
            last = errorCode >= 0 ? frame(0xd0, 0xc2, 0x06, 0x02, 0x04, 0x00, 0x00, 0x00, 0x00)
                    : frame(0xd0, 0xc2, 0x06, 0x02, high, low, heart, 0x00, 0x00);
        } else {
            last = errorCode >= 0 ? frame(0xff, 0xfe, 0x04, 0x03, 0x00, errorCode)
                    : frame(0xff, 0xfe, 0x08, 0x02, 0x00, 0x00, high, 0x00, low, heart);
        }
        send(at, last);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                measuring = false;
            }
        }, at);
    }

    private void send(long delayMs, final byte[] value) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(value);
                appCallback.onCharacteristicChanged(gatt, characteristic);
            }
        }, delayMs);
    }

    private static byte[] frame(int... bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) bytes[i];
        }
        return out;
    }
}
