/*
 * Runs a BLE connection to one device as an Android service and turns the connection callbacks of
 * a BleManager into app-wide broadcasts. A subclass supplies the manager in initializeManager, and
 * onCreate registers the service itself as that manager's callbacks. onStartCommand reads the
 * device address from the intent and asks the manager to connect. Each callback then broadcasts
 * ACTION_DEVICE_STATE_CHANGED or ACTION_DEVICE_ERROR with the address attached. The connected flag
 * is static, so every instance in the process shares it. A disconnect or an error clears the
 * device fields and stops the service, and onDestroy closes the GATT and resets all state.
 */
package zalvotia.net.cn.toothbrushlibrary.bleprofile;

import zalvotia.net.cn.toothbrushlibrary.utils.L;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.RequiresPermission;

/**
 * BLE 的profile 类
 * 回调相应连接状态及错误信息
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {
    private static final String TAG = "BleProfileService";

    /**
     * 设备断开连接
     */
    public static final int STATE_DISCONNECTED = 0;
    /**
     * 设备已连接
     */
    public static final int STATE_CONNECTED = 1;
    /**
     * 发现BLE services
     */
    public static final int STATE_SERVICES_DISCOVERED = 2;
    /**
     * BLE订阅成功
     */
    public static final int STATE_INDICATION_SUCCESS = 3;
    

    /**
     * 设备连接状态发生改变的动作,设备连接状态在putExtra（EXTRA_DEVICE_STATE）字段
     * <p>（广播）</p>
     */
    public static final String ACTION_DEVICE_STATE_CHANGED = "zalvotia.net.cn.AiBrush.DEVICE_STATE_CHANGED";
    /**
     * 设备连接状态的额外信息EXTRA_DEVICE_STATE
     * 类型为{@link Integer}
     * <p>共有4种设备状态：</p>
     * <ul>
     * <li>{@link #STATE_DISCONNECTED}</li>
     * <li>{@link #STATE_CONNECTED}</li>
     * <li>{@link #STATE_SERVICES_DISCOVERED}</li>
     * <li>{@link #STATE_INDICATION_SUCCESS}</li>
     * </ul>
     */
    public static final String EXTRA_DEVICE_STATE = "zalvotia.net.cn.AiBrush.DEVICE_STATE";
    /**
     * BLE连接错误产生行动， 错误信息包含在EXTRA_DEVICE_ERROR_MSG和EXTRA_DEVICE_ERROR_CODE字段
     * 此类错误可能出现在onDeviceConnected()和onDeviceDisconnected()回调中
     * <p>（广播）</p>
     */
    public static final String ACTION_DEVICE_ERROR = "zalvotia.net.cn.AiBrush.DEVICE_ERROR";
    /**
     * 存储BLE错误信息的额外信息EXTRA_DEVICE_ERROR_MSG
     */
    public static final String EXTRA_DEVICE_ERROR_MSG = "zalvotia.net.cn.AiBrush.DEVICE_ERROR_MSG";

    /**
     * Integer error code sent with ACTION_DEVICE_ERROR; the receiving activity reads it with a
     * default of -1 when it is absent.
     */
    public static final String EXTRA_DEVICE_ERROR_CODE = "zalvotia.net.cn.AiBrush.DEVICE_ERROR_CODE";
    /**
     * 要连接设备的地址信息
     */
    public static final String EXTRA_DEVICE_ADDRESS = "zalvotia.net.cn.AiBrush.DEVICE_ADDRESS";

    /**
     * Created in onCreate and released in onDestroy; every other method here assumes it is set.
     */
    protected BleManager<BleManagerCallbacks> mBleManager;
    private String mDeviceAddress; //设备的地址信息
    private String mDeviceName; //设备名
    /**
     * Static, so the value is shared across instances; the binder and onStartCommand read it, and
     * onStartCommand uses it to skip a second connect. It is set true only in onDeviceConnected
     * and false on disconnect, error or destroy.
     */
    private static boolean mConnected; //设备连接状态

    /**
     * Handed to bound clients; its methods read the enclosing service's fields directly, so they
     * reflect the current state rather than a copy taken at bind time.
     */
    public class LocalBinder extends Binder {
        /**
         * 断开设备连接
         */
        public final void disconnect() {
            L.e(TAG, "disconnect mConnected = "+mConnected);
            // With no live link there is nothing for the manager to tear down, so the disconnected
            // path runs here directly; clients still get the STATE_DISCONNECTED broadcast and the
            // service still stops.
            if (!mConnected){
                onDeviceDisconnected();
                return;
            }else{
                mBleManager.disconnect();
            }

        }


        /**
         * 获取要连接设备的地址信息
         */
        public String getDeviceAddress() {
            return mDeviceAddress;
        }

        /**
         * 设备名
         *
         * @return the device name
         */
        public String getDeviceName() {
            return mDeviceName;
        }

        /**
         * 获取连接状态
         *
         * @return true if the device is connected to the sensor, false otherwise
         */
        public boolean isConnected() {
            return mConnected;
        }

        public BleProfileService getService() {
            return BleProfileService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return getBinder();
    }

    /**
     * 获取Binder
     *
     * @return binder
     */
    protected LocalBinder getBinder() {
        // A new binder is returned per bind; the method is protected so a subclass can return its
        // own LocalBinder subtype, which the activity relies on when it casts the binder to
        // ToothbrushService.ToothbrushBinder.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // We want the onRebind method be called if anything else binds to it again
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.e(TAG, "Service onCreate!");
        // The manager must exist before it can take callbacks; registering this service means
        // every connection event comes back through the callback methods below.
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
    }

    /**
     * 子类初始化BLE mananger。在Profile 配置完成之前调用，
     */
    protected abstract BleManager initializeManager();

    /**
     * 服务启动时调用
     * 通过android BLE API 连接设备
     */
    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        L.e(TAG, "BleProfileService onStartCommand!");
        // A start without an address fails at once instead of trying to connect to nothing.
        if (intent == null || !intent.hasExtra(EXTRA_DEVICE_ADDRESS))
            throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");

        mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        final BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed address string, so the
        // extra must hold a valid Bluetooth hardware address.
        final BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(mDeviceAddress);
        mDeviceName = bluetoothDevice.getName();


        // Subclasses see the start before the connect request is issued, with mDeviceAddress and
        // mDeviceName already filled in.
        onServiceStarted();

        //如果蓝牙没有连接，则连接设备
        if (!mConnected)
            mBleManager.connect(this, bluetoothDevice);

        // The system does not recreate the service after killing it; a new startService call with
        // an address is needed to reconnect.
        return Service.START_NOT_STICKY;
    }

    /**
     * 通知子类Service已经开始了
     */
    protected void onServiceStarted() {
        // empty default implementation
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.e(TAG, "Service onDestroy!");
        //Profile的服务断开，设置mConnected = false
        mBleManager.closeBluetoothGatt();
        // Cleared after the GATT is closed; mConnected is reset too because, being static, it
        // would otherwise outlive this instance and make the next instance skip its connect.
        mBleManager = null;
        mDeviceAddress = null;
        mDeviceName = null;
        mConnected = false;
    }

    /**
     * 连接成功回调
     */
    @Override
    public void onDeviceConnected() {
        L.e(TAG, "onDeviceConnected!");
        mConnected = true;
        sendStateChanged(mDeviceAddress, STATE_CONNECTED);
    }

    /**
     * 发送状态改变广播
     *
     * @param address 连接设备的地址
     * @param state   连接状态
     */
    private void sendStateChanged(final String address, final int state) {
        // The address is attached so receivers can tell which device the state belongs to;
        // receivers read EXTRA_DEVICE_STATE with a default of -1.
        final Intent broadcast = new Intent(ACTION_DEVICE_STATE_CHANGED);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, address);
        broadcast.putExtra(EXTRA_DEVICE_STATE, state);
        sendBroadcast(broadcast);
    }

    /**
     * 发送异常广播
     *
     * @param errorMessage 异常信息
     * @param errorCode    异常码
     */
    private void sendError(final String errorMessage, final int errorCode) {
        final Intent broadcast = new Intent(ACTION_DEVICE_ERROR);
        broadcast.putExtra(EXTRA_DEVICE_ERROR_MSG, errorMessage);
        broadcast.putExtra(EXTRA_DEVICE_ERROR_CODE, errorCode);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceDisconnected() {
        L.e(TAG, "onDeviceDisconnected!");
        // The broadcast is sent first, while mDeviceAddress still holds the address; clearing the
        // field beforehand would send a null address.
        sendStateChanged(mDeviceAddress, STATE_DISCONNECTED);
        mConnected = false;
        mDeviceAddress = null;
        mDeviceName = null;

        // Every disconnect or error ends the service here, so a new connection needs a fresh
        // startService.
        stopSelf();
    }

    @Override
    public void onServicesDiscovered() {
        L.e(TAG, "onServicesDiscovered!");
        sendStateChanged(mDeviceAddress, STATE_SERVICES_DISCOVERED);
    }


    @Override
    public void onError(final String errorMessage, final int errorCode) {
        L.e(TAG, "onError message = " + errorMessage + ", errorcode = " + errorCode);
        sendError(errorMessage, errorCode);

        // An error is treated as the end of the link: after the error broadcast, receivers also
        // get STATE_DISCONNECTED and the service stops. For example, a failed connect produces
        // ACTION_DEVICE_ERROR followed by a state broadcast with value 0.
        onDeviceDisconnected();
    }


    @Override
    public void onIndicationSuccess() {
        L.e(TAG, "onIndicationSuccess!");
        // Only broadcasts the new state; unlike the connect and disconnect callbacks it changes no
        // field.
        sendStateChanged(mDeviceAddress, STATE_INDICATION_SUCCESS);
    }

}
