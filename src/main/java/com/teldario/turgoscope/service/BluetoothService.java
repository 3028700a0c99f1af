/*
 * Runs a bound Android service that finds a blood-pressure monitor over Bluetooth LE, connects to
 * it, and turns its notification frames into app-wide readings and broadcast actions. Scanning
 * (ScanBLE or the repeating timer) reports a name-matched device through a "find_device"
 * broadcast; connect() then opens a GATT client whose callback discovers the FFF0 service, keeps
 * its FFF6 characteristic for writes and enables notifications on it. Incoming frames go to one of
 * two parsers, chosen by the device name saved at the last connection change. Results are shared
 * through static MyApplication fields and plain action-only broadcasts, and a dropped link
 * restarts the periodic search.
 */
package com.teldario.turgoscope.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.apkfuns.logutils.LogUtils;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.util.BlueTools;
import com.teldario.turgoscope.util.PreferenceUtils;
import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

@SuppressLint("NewApi")
public class BluetoothService extends Service {

    /**
     * Handed to every binding client so it can call this service's public methods directly.
     */
    private BLEBinder ibinder = new BLEBinder();
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    public BluetoothGatt mBluetoothGatt = null;
    public static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_CHARA = "0000fff6-0000-1000-8000-00805f9b34fb";
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the device push notifications.
     */
    public static final String CHARACTERISTIC_UUID_RETURN="00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Preference key for the device name saved at each connection change; onCharacteristicChanged
     * reads it to pick a parser.
     */
    public static final String CONNECT_NAME = "connect_name";
    private BluetoothGattCharacteristic writeCh = null;
    private BluetoothDevice mBluetoothDevice = null;
    private String bleAddress;
    /**
     * Created when the service is constructed, so it posts to the main thread; used to stop a scan
     * after a delay.
     */
    Handler mHandler = new Handler();
    public static String name = "FSRKB_BT-001";//蓝牙模块名字
    public static String name1 = "FSRKB_BT-002";//蓝牙模块名字
    BluetoothGattCallback mGattcallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Saved before newState is checked, so the name is updated on disconnects as well as
            // connects.
            PreferenceUtils.setPrefString(getApplicationContext(),CONNECT_NAME,gatt.getDevice().getName());
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // Only these two names mark the app as connected, but service discovery below
                    // still runs for any device.
                    if(gatt.getDevice().getName().equals(name)||gatt.getDevice().getName().equals(name1)){
                        Logger.e("###血压计连接成功..");
                        MyApplication.isConnect=true;
                    }

                // 连接成功以后，启动Gatt设备服务查询
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                // The link is marked down and the 60-second search restarts, so a lost device is
                // searched for again.
                Logger.e("=====断线。。。");

                broadcastSend("disconnected");
                MyApplication.isConnect=false;
                startSearch();
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Logger.e("####onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // 查询服务并获取Server及Charact值
                BluetoothGattService gattService = gatt.getService(UUID.fromString(SERVICE_UUID));
                // Only a characteristic whose UUID string equals WRITE_CHARA is kept; send() does
                // nothing until writeCh is set here.
                List<BluetoothGattCharacteristic> CHlist = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic ch : CHlist) {
                    if (ch.getUuid().toString().equals(WRITE_CHARA)) {
                        writeCh = ch;
                        Logger.e("####找到发送数据的特征值");
                        final int charaProp = writeCh.getProperties();
                        // 启用app通过BLE通知来接受数据
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                        {
                            // Enabling notifications needs both the local flag and the descriptor
                            // write; without the write the device does not send frames.
                            mBluetoothGatt.setCharacteristicNotification(ch, true);
                            BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString(CHARACTERISTIC_UUID_RETURN));
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                boolean ret = mBluetoothGatt.writeDescriptor(descriptor);
                                Logger.e("===激活通知属性： " + ret);
                            }
                        }
                        // Sent once the write characteristic is found, whether or not notification
                        // could be enabled.
                        broadcastSend("success");

                    }
                }
            }
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic, int status)
        {
            // Logs the value written and the GATT status for each completed write.
            Log.e("Write  ","-----------"+BlueTools.bytesToHexString(characteristic.getValue())+";status:"+status);

        }
        @Override
        public void onCharacteristicChanged(	BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic)
        {
            String codeString = BlueTools.bytesToHexString(characteristic.getValue());
            LogUtils.i(codeString);
            // Falls back to name when nothing is stored, so displayData is the default parser.
            String connectName= PreferenceUtils.getPrefString(getApplicationContext(), CONNECT_NAME, name);
            if(TextUtils.equals(connectName ,name)){
                displayData(characteristic.getValue());
            }else{
                // The stored error code is reset to 0 before each frame, so it lasts only until
                // the next frame arrives.
                PreferenceUtils.setPrefInt ( getBaseContext(),"ERROR_CODE",0 );
                displayData1(characteristic.getValue() );
            }

        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic, int status) {//Result of a characteristic read operation
        }


    };

    /**
     * Parses frames for the second parser using contains() on the hex string, so a marker may
     * match anywhere in the frame. The if / else-if chain means a frame matching "fffe05" never
     * reaches the later branches. ifPostData links the branches: the "fffe05" frame sets it, and
     * the "fffe08" and "fffe04" branches run only while it is set and then clear it.
     */
    private void displayData1(byte[] value)
    {
        String codeString = BlueTools.bytesToHexString(value);
        if (!TextUtils.isEmpty(codeString)) {
            if(TextUtils.equals(codeString,"fffe035653")){
                broadcastSend("REtest");
            }
            if(TextUtils.equals(codeString,"fffe035350")){
                broadcastSend("start_measure");
            }
            if (codeString.contains("fffe05") && codeString.length() >= 14)
            {
                // Two hex characters are one byte; for example "5a" at characters 12-13 parses as
                // 90.
                String sL = codeString.substring(12, 14);
                MyApplication.low_press = Integer.parseInt(codeString.substring(12, 14), 16);
                Logger.i("低压值"+sL+"      "+MyApplication.low_press);
                broadcastSend("testing");
                ifPostData = true;
                System.out.println("high:"+MyApplication.high_press+";low:"+MyApplication.low_press+";heart:"+MyApplication.heart);
            }
            else    if (codeString.contains("fffe08")&&ifPostData&&codeString.length() >= 20)
            {

                System.out.println("shoudao---ceshiwanbi");
                // Characters 14-15 are skipped; the three readings come from characters 12-13,
                // 16-17 and 18-19.
                MyApplication.high_press = Integer.parseInt(codeString.substring(12, 14), 16);
                MyApplication.low_press = Integer.parseInt(codeString.substring(16, 18), 16);
                MyApplication.heart = Integer.parseInt(codeString.substring(18, 20), 16);
                // A zero systolic or diastolic value is reported as an error rather than a result.
                if(MyApplication.high_press != 0 && MyApplication.low_press != 0) {
                    broadcastSend("test_complete");
                    System.out.println("shoudao--wancheng");
                }
                else {
                    broadcastSend("test_error");
                    System.out.println("shoudao--cuowu");
                }
                ifPostData = false;
            }
            else if (codeString.contains("fffe04")&&ifPostData&&codeString.length() >= 12){
                // The error byte sits at characters 10-11, and its value is kept in preferences
                // for receivers of "test_error".
                String substring = codeString.substring(10, 12);
                int code = Integer.parseInt(substring, 16);
                Logger.e(code+"");
                PreferenceUtils.setPrefInt ( this,"ERROR_CODE",code );
                broadcastSend("test_error");
                ifPostData =false;
            }
        }
    }

    /**
     * Parses first-parser frames by hex length: 12 characters (6 bytes) are command
     * acknowledgements, 16 characters (8 bytes) are interim readings, 18 characters (9 bytes) are
     * final results. Readings sit at bytes 4, 5 and 6, that is characters 8-9, 10-11 and 12-13.
     */
    private void displayData(byte[] byteArray)
    {
        String codeString = BlueTools.bytesToHexString(byteArray);
        if (!TextUtils.isEmpty(codeString)) {
            if(codeString.length()==12){
                if(codeString.equals("d0c20200002f")){
                    broadcastSend("send_succ");
                }else if(codeString.equals("d0c202ffff9b")){
                    broadcastSend("device_busy");
                }
            }
            if(codeString.length() == 16){
                // For example, a 16-character frame with "78" at characters 8-9 sets high_press to
                // 120.
                MyApplication.high_press = Integer.parseInt(codeString.substring(8, 10), 16);
                MyApplication.low_press = Integer.parseInt(codeString.substring(10, 12), 16);
                MyApplication.heart = Integer.parseInt(codeString.substring(12, 14), 16);
                broadcastSend("testing");
                // Arms the single "test_complete" broadcast for the next final frame.
                ifPostData1 = true;
                System.out.println("high:"+MyApplication.high_press+";low:"+MyApplication.low_press+";heart:"+MyApplication.heart);
            }
            else if(codeString.length() == 18)
            {
                // Bytes 4 to 6 equal to 04, 00, 00 are an error frame; the stored readings are
                // left unchanged.
                if(codeString.substring(8, 10).equals("04") && codeString.substring(10, 12).equals("00") && codeString.substring(12, 14).equals("00")){
                    broadcastSend("test_error");
                }else{
                    System.out.println("shoudao---ceshiwanbi");
                    MyApplication.high_press = Integer.parseInt(codeString.substring(8, 10), 16);
                    MyApplication.low_press = Integer.parseInt(codeString.substring(10, 12), 16);
                    MyApplication.heart = Integer.parseInt(codeString.substring(12, 14), 16);
                    if(MyApplication.high_press != 0 && MyApplication.low_press != 0) {
                        // Repeated final frames broadcast "test_complete" only once per
                        // measurement, because the flag is cleared here.
                        if(ifPostData1 ){
                            broadcastSend("test_complete");
                            ifPostData1 =false;
                        }
                        System.out.println("shoudao--wancheng");
                    }
                    else {
                        broadcastSend("test_error");
                        System.out.println("shoudao--cuowu");
                    }
                }

            }


        }
    }

    /**
     * Lazily gets the manager and adapter, publishes the adapter to MyApplication for ScanBLE, and
     * returns false if either is missing. The true result only means an adapter exists, because
     * enable() only starts turning Bluetooth on.
     */
    public boolean initialize()
    {
        if (mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null)
            {
                return false;
            }
        }
        if (mBluetoothAdapter == null)
        {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null)
            {
                return false;
            }
        }
        MyApplication.mBluetoothAdapter = mBluetoothAdapter;
        if(!MyApplication.mBluetoothAdapter.isEnabled())
        {
            MyApplication.mBluetoothAdapter.enable();
            System.out.println("提示开启蓝牙");
        }
        return true;
    }

    // 自动打开蓝牙，不需要用户授权
    public void openBluetooth()
    {
        if(!mBluetoothAdapter.isEnabled()){
            mBluetoothAdapter.enable();
        }
    }

    // Service连接智能设备
    public boolean connect(String address)
    {
        if (mBluetoothAdapter == null)
        {
            return false;
        }
        // Reconnecting to the same address reuses the existing GATT client instead of opening a
        // new one.
        if (bleAddress != null && address.equals(bleAddress)&& mBluetoothGatt != null) {
            if (mBluetoothGatt.connect())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (mBluetoothDevice == null)
        {
            return false;
        }
        // A GATT client for another address is closed before it is replaced.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // 又回调参数决定是直连还是自动连接，true：自动连接
        mBluetoothGatt = mBluetoothDevice.connectGatt(this, false,mGattcallback);
        // Remembered so a later call with the same address takes the reuse path above.
        bleAddress = address;
        return true;
    }
    // Service发送数据至设备
    public void send(byte[] code)
    {
        // 打印发送的数据 便于调试
        LogUtils.e(BlueTools.bytesToHexString(code));
        if(mBluetoothGatt != null&&writeCh != null)
        {
            writeCh.setValue(code);
            LogUtils.e("发送数据是否成功"+"send : "+ mBluetoothGatt.writeCharacteristic(writeCh));
        }
    }

    // Service断开设备连接
    public void disconnect()
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
            return;
        if (mBluetoothGatt==null)
            return;
        // The client is closed and set to null, so the next connect() builds a fresh one even for
        // the same address.
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        broadcastSend("shoudong_duankai");
        MyApplication.isConnect=false;
    }

    @SuppressLint("NewApi")
    // 手机搜索BLE设备
    public void ScanBLE(final boolean enable)
    {
        if (enable)
        {
            MyApplication.mBluetoothAdapter.startLeScan( mLeCallback);
            // An enabled scan stops itself after 4000 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    MyApplication.mBluetoothAdapter.stopLeScan(mLeCallback);
                }
            }, 4000);
        }
        else
        {
            MyApplication.mBluetoothAdapter.stopLeScan( mLeCallback);
        }
    }
    // 扫描BLE设备获得的回调函数
    private BluetoothAdapter.LeScanCallback mLeCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice devce, int rssi, byte[] scanRecord)
        {
            // Moves handling of each scan result onto the main thread before the name check.
            Observable.just(devce).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<BluetoothDevice>() {
                        @Override
                        public void call(BluetoothDevice bluetoothDevice) {

                            // The first name is compared after trimming and needs a non-null
                            // address; the second name must match exactly. No match is accepted
                            // while a device is connected.
                            if ( ((bluetoothDevice.getName() != null && bluetoothDevice.getAddress() != null && bluetoothDevice.getName().trim().equals(name))
                                    || (TextUtils.equals(bluetoothDevice.getName(),name1))) && MyApplication.isConnect==false
                                    )//name:设备模块的名 getAddress:设备模块的地址
                            {
                                // The last matching advertisement wins, and each repeated match
                                // broadcasts "find_device" again.
                                MyApplication.myDevice = bluetoothDevice;
                                MyApplication.device_address = bluetoothDevice.getAddress();
                                broadcastSend("find_device");
                            }
                        }
                    });
        }
    };

    /**
     * Used as a repeating timer: a 999999999 ms span with a 60000 ms interval gives about 16666
     * ticks, each restarting the scan.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(999999999, 60000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Cleared so that only a device seen in this new scan is stored.
            MyApplication.myDevice=null;
            mBluetoothAdapter.stopLeScan(mLeCallback);
            mBluetoothAdapter.startLeScan(mLeCallback);
            Logger.i("开始搜索");
        }

        @Override
        public void onFinish() {

        }
    };
    /**
     * Stops the current scan and the periodic rescans together.
     */
    public void stopTimer(){
        if(mBluetoothAdapter!=null&&mLeCallback!=null){
            mBluetoothAdapter.stopLeScan(mLeCallback);
        }

        if (mCountDownTimer!=null){
            mCountDownTimer.cancel();
        }
        Logger.e("停止扫描");
    }
    /**
     * Set by a "fffe05" frame and required by the "fffe08" and "fffe04" branches of displayData1.
     */
    private boolean ifPostData = false;
    /**
     * Set by interim frames in displayData so a final frame broadcasts "test_complete" only once.
     */
    private boolean ifPostData1 = false;

    @Override
    public IBinder onBind(Intent intent) {
        return ibinder;
    }

    public class BLEBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Cancelling first restarts the countdown from full length even if it is already running.
     */
    public void startSearch(){
        mCountDownTimer.cancel();
        mCountDownTimer.start();
    }

    /**
     * The intent carries only an action name, so receivers match on the action string and read
     * results from MyApplication or preferences.
     */
    private void broadcastSend(String action){
        Intent inte = new Intent(action);
        sendBroadcast(inte);
    }

}
