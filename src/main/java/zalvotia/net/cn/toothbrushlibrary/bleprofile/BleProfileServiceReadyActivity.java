/*
 * Base activity for finding and talking to a toothbrush over BLE. It scans with the adapter's LE
 * scan, filters advertisements down to matching devices and hands each one to getDevice as a
 * BrushDevice. startConnectService starts and binds ToothbrushService for a chosen address, and
 * the binder is kept in a static field shared by all instances. A receiver registered on the
 * application context turns adapter, connection, error and toothbrush data broadcasts into calls
 * on abstract hooks, so a subclass only implements those hooks. onCreate binds without creating
 * the service and registers the receiver; onDestroy stops scanning, unbinds and unregisters.
 */
package zalvotia.net.cn.toothbrushlibrary.bleprofile;

import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.BrushDevice;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;
import zalvotia.net.cn.toothbrushlibrary.scandecoder.ScanRecord;
import zalvotia.net.cn.toothbrushlibrary.toothbrush.ToothbrushManager;
import zalvotia.net.cn.toothbrushlibrary.toothbrush.ToothbrushService;
import zalvotia.net.cn.toothbrushlibrary.utils.L;
import zalvotia.net.cn.toothbrushlibrary.utils.ParseData;
import zalvotia.net.cn.toothbrushlibrary.utils.ToothbrushBleConfig;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.RequiresPermission;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.util.List;

/**
 * @Description BLE 连接Activity
 *      封装了通用的操作
 *      包括服务绑定等
 */
public abstract class BleProfileServiceReadyActivity extends AppCompatActivity {

	private static final String TAG = BleProfileServiceReadyActivity.class.getSimpleName();
	protected static final int REQUEST_ENABLE_BT = 2;
	protected static final int REQUEST_PERMISSION_CODE = 0x36;
	protected static final int REQUEST_LOCATION = 0x37;
	/**
	 * Prevents the LE scan from being started twice and lets stopScan skip when no scan is
	 * running; only startScan sets it to true.
	 */
	private boolean scanning = false;
	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter adapter = null;
	/**
	 * Static, so it survives across activity instances and is shared by all subclasses; null means
	 * no bound service. It is cleared when the service connection is lost or a STATE_DISCONNECTED
	 * state arrives, not in onDestroy.
	 */
	protected static ToothbrushService.ToothbrushBinder toothbrushBinder;

	/**
	 * Registered on the application context in onCreate for exactly the actions in
	 * makeIntentFilter; each branch unpacks one broadcast's extras and calls the matching hook.
	 * Missing int, byte and float extras fall back to -1.
	 */
	private BroadcastReceiver mCommonBroadcastReceiver=new BroadcastReceiver() {

        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){//蓝牙状态
                final int state=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                onBleStateChanged(state);
            }else if(TextUtils.equals(action, BleProfileService.ACTION_DEVICE_STATE_CHANGED)){//状态改变
                final String address=intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS);
                final int state=intent.getIntExtra(BleProfileService.EXTRA_DEVICE_STATE, -1);
                onStateChanged(address, state);
            }else if(TextUtils.equals(action, BleProfileService.ACTION_DEVICE_ERROR)){//错误信息
                final String errorMessage=intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ERROR_MSG);
                final int errorCode=intent.getIntExtra(BleProfileService.EXTRA_DEVICE_ERROR_CODE, -1);
                onError(errorMessage, errorCode);
            }else if(TextUtils.equals(ToothbrushService.ACTION_RESULT_CHANGED, action)){//数据更改
                final int type=intent.getIntExtra(ToothbrushService.EXTRA_RESULT_TYPE, -1);
                final String result=intent.getStringExtra(ToothbrushService.EXTRA_RESULT);
                onResultChange(type, result);
            }else if(TextUtils.equals(ToothbrushService.ACTION_RESULT_STATE, action)){//当前状态
                final int type=intent.getIntExtra(ToothbrushService.EXTRA_STATE_TYPE, -1);
                final byte state=intent.getByteExtra(ToothbrushService.EXTRA_STATE, (byte) -1);
                getResultState(type, state);
            }else if(TextUtils.equals(ToothbrushService.ACTION_WORK_STATE_CHANGED, action)) {// 工作状态更改
				final WorkState workState = (WorkState) intent.getSerializableExtra(ToothbrushService.EXTRA_WORK_STATE);
				getWorkState(workState);
			}else if(TextUtils.equals(ToothbrushService.ACTION_BATTERY_STATE_CHANGED, action)) {// 电量状态
				final BatteryState batteryState = (BatteryState) intent.getSerializableExtra(ToothbrushService.EXTRA_BATTERY_STATE);
				getBatteryState(batteryState);
			}else if(TextUtils.equals(ToothbrushService.ACTION_HISTORY_DATA_CHANGED, action)) {// 历史数据更改
                // A history broadcast may carry a count, a record, or both; each hook runs only
                // when its extra is present, with the count handled first.
                if(intent.hasExtra(ToothbrushService.EXTRA_HISTORY_COUNT)){
					final int count = intent.getIntExtra(ToothbrushService.EXTRA_HISTORY_COUNT, -1);
					getHistoryCount(count);
                }
                if(intent.hasExtra(ToothbrushService.EXTRA_HISTORY_DATA)){
					final HistoryData historyData = (HistoryData) intent.getSerializableExtra(ToothbrushService.EXTRA_HISTORY_DATA);
					getHistoryData(historyData);
                }

			}else if(TextUtils.equals(ToothbrushService.ACTION_WORK_DATA_CHANGED, action)) {// 实时数据更改
				final WorkData workData = (WorkData) intent.getSerializableExtra(ToothbrushService.EXTRA_WORK_DATA);
				getWorkData(workData);
			}else if(TextUtils.equals(ToothbrushService.ACTION_OTA_STATE_CHANGED, action)) {// OTA升级
				// onOtaSuccess runs only for a true flag, and a false or missing flag calls
				// nothing. Progress is reported separately when its extra is present, so one
				// broadcast may trigger both hooks.
				if(intent.hasExtra(ToothbrushService.EXTRA_OTA_SUCCESS)){
					final boolean success = intent.getBooleanExtra(ToothbrushService.EXTRA_OTA_SUCCESS, false);
					if(success){
						onOtaSuccess();
					}
				}
				if(intent.hasExtra(ToothbrushService.EXTRA_OTA_PROGRESS)){
					final float progress = intent.getFloatExtra(ToothbrushService.EXTRA_OTA_PROGRESS, -1);
					onProgressChange(progress);
				}
			}else if(TextUtils.equals(ToothbrushService.ACTION_AUTH_STATE_CHANGED, action)){//认证状态
				final byte authState = intent.getByteExtra(ToothbrushService.EXTRA_AUTH_STATE,(byte) -1);
				getAuthState(authState);
			}else if(TextUtils.equals(ToothbrushService.ACTION_VERSION_CHANGED, action)){//版本号
				final String version = intent.getStringExtra(ToothbrushService.EXTRA_VERSION);
				getVersion(version);
			}else if(TextUtils.equals(ToothbrushService.ACTION_GEAR_CHANGED, action)) {//档位
				final GearBean gearBean = (GearBean) intent.getSerializableExtra(ToothbrushService.EXTRA_GEAR);
				getGears(gearBean);
			}
		}
	};

	/**
	 * 系统状态改变回调
	 */
	protected void onBleStateChanged(int state) {
		switch (state){
			// Only the turning-off state acts: the link is dropped and scanning is stopped while
			// the adapter can still handle the requests. Every other state is ignored.
			case BluetoothAdapter.STATE_TURNING_OFF:
				if (isDeviceConnected())
					toothbrushBinder.disconnect();
				stopScan();
				break;
			default:
				break;
		}
	}
    

	private ServiceConnection mServiceConnection=new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
			L.e(TAG, "onServiceConnected");
            // The cast requires ToothbrushService to return a ToothbrushBinder from onBind.
            toothbrushBinder=(ToothbrushService.ToothbrushBinder) service;
            onServiceBinded(toothbrushBinder);
			// A service that was already connected before this bind sends no new connect
			// broadcast, so the connected state is replayed through onStateChanged and the
			// subclass does not miss it.
			if(toothbrushBinder.isConnected()){
				onStateChanged(toothbrushBinder.getDeviceAddress(), BleProfileService.STATE_CONNECTED);
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
			L.e(TAG, "onServiceDisconnected");
            // Android calls this when the service's process dies, not on a normal unbind; the
            // binder is dropped so isDeviceConnected reports false.
            toothbrushBinder=null;
            onServiceUnbinded();
        }
    };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Sets up the adapter first so isBLEEnabled and startScan work from here on.
            onInitialize();
            final Intent service=new Intent(this, ToothbrushService.class);
            // Flag 0 omits BIND_AUTO_CREATE, so binding never creates the service. The activity
            // attaches to a service that is already running, or is connected later when
            // startConnectService starts one.
            bindService(service, mServiceConnection, 0);
            // Registered on the application context, so it must be unregistered through that same
            // context, as onDestroy does.
            getApplication().registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            stopScan();
            // Passing false keeps the static binder, so a later instance still sees it until the
            // service reports a disconnect.
            unbindService(false);
            getApplication().unregisterReceiver(mCommonBroadcastReceiver);
        }

	protected void unbindService(boolean isUnbinder){
			try {
				// unbindService throws IllegalArgumentException when this connection is not bound,
				// for example after an earlier unbind. That case is swallowed, and
				// onServiceUnbinded is then not called.
				unbindService(mServiceConnection);
				if(isUnbinder)
					toothbrushBinder=null;
				onServiceUnbinded();
			} catch (IllegalArgumentException e) {
			}
	}

    /**
     * Lists every action the receiver handles; an action handled in the receiver but not added
     * here is never delivered.
     */
    private static IntentFilter makeIntentFilter(){
		final IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BleProfileService.ACTION_DEVICE_STATE_CHANGED);
		intentFilter.addAction(BleProfileService.ACTION_DEVICE_ERROR);
		intentFilter.addAction(ToothbrushService.ACTION_RESULT_CHANGED);
		intentFilter.addAction(ToothbrushService.ACTION_RESULT_STATE);
		intentFilter.addAction(ToothbrushService.ACTION_WORK_STATE_CHANGED);
		intentFilter.addAction(ToothbrushService.ACTION_BATTERY_STATE_CHANGED);
		intentFilter.addAction(ToothbrushService.ACTION_HISTORY_DATA_CHANGED);
		intentFilter.addAction(ToothbrushService.ACTION_WORK_DATA_CHANGED);
		intentFilter.addAction(ToothbrushService.ACTION_OTA_STATE_CHANGED);
		intentFilter.addAction(ToothbrushService.ACTION_AUTH_STATE_CHANGED);
		intentFilter.addAction(ToothbrushService.ACTION_VERSION_CHANGED);
		intentFilter.addAction(ToothbrushService.ACTION_GEAR_CHANGED);
		return intentFilter;
    }
    /**
     * 服务绑定后调用
     *
     * @param binder binder 设备连接对象{@link ToothbrushService.ToothbrushBinder} binder
     */
    protected abstract void onServiceBinded(ToothbrushService.ToothbrushBinder binder);
    /**
     * 当服务断开是调用
     */
    protected abstract void onServiceUnbinded();

	protected void onInitialize() {

		//BLE 启动调用

		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// adapter is null on hardware without Bluetooth; isBLEEnabled, openBle and stopScan check
		// for that.
		adapter = bluetoothManager.getAdapter();
	}

	@RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
	public void startConnectService(String address) {
		L.e(TAG, "startConnectService");
		// Any running scan is stopped before the connection is started.
		stopScan();
		final Intent service = new Intent(this, ToothbrushService.class);
		service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, address);
		// Started first so the service runs apart from the binding and gets the address in
		// onStartCommand; the bind then delivers the binder through mServiceConnection.
		startService(service);
		bindService(service, mServiceConnection, 0);
	}

    /**
     * 通知app连接状态
     * @param address 设备地址
     * @param state 连接状态
     */
	public void onStateChanged(String address, int state) {
		// Only a disconnect is handled here: the service is unbound and the static binder is
		// cleared. A subclass that overrides this method keeps that behaviour only by calling
		// super.
		switch (state) {
		case BleProfileService.STATE_DISCONNECTED:
			unbindService(true);
			break;
		default:
			break;
		}
	}
    /**
     * 通知app异常
     * @param message 异常信息
     * @param errorCode 错误码
     */
    protected abstract void onError(String message,int errorCode);

	protected abstract void onResultChange(int type, String result);

	protected abstract void getResultState(int type, byte state);

	protected abstract void getWorkState(WorkState workState);

	protected abstract void getBatteryState(BatteryState batteryState);

	protected abstract void getHistoryCount(int count);

	protected abstract void getHistoryData(HistoryData historyData);

	protected abstract void getWorkData(WorkData workData);

	protected abstract void onOtaSuccess();

	protected abstract void onProgressChange(float progress);

	protected abstract void getAuthState(byte authState);

	protected abstract void getVersion(String version);

	protected abstract void getGears(GearBean gearBean);

	/**
	 * 判断是否与指定设备相连接
	 * 
	 * @return 获取连接状态
	 */
	protected boolean isDeviceConnected() {
		// Needs both a bound service and a live link; if either is missing the result is false.
		return toothbrushBinder != null && toothbrushBinder.isConnected();
	}

	/**
	 * 判断该设备是否支持BLE
	 * 
	 * @return 当前设备是否支持 true or false.
	 */
	protected boolean ensureBLESupported() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Bluetooth状态 - 打开或者关闭
	 * 
	 * @return true 如果是开启的，否则为false.
	 */
	@RequiresPermission(Manifest.permission.BLUETOOTH)
	protected boolean isBLEEnabled() {
		// A missing adapter counts as disabled.
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Bluetooth 显示对话框
	 */
	protected void showBLEDialog() {
		final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The user's answer comes back to onActivityResult with request code REQUEST_ENABLE_BT
		// (2).
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}

	/**
	 * 打开蓝牙设备
	 */
	@RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
	protected void openBle() {
		// Turns Bluetooth on without asking the user and does nothing when there is no adapter.
		if (adapter != null)
			adapter.enable();
	}

	/**
	 * 扫描设备
	 */
	@RequiresPermission(allOf = { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN })
	protected void startScan() {
		L.i(TAG, "开始扫描");
		if (isBLEEnabled()) {
			// A second call while a scan is running does nothing; when Bluetooth is off, the
			// enable dialog is shown instead and no scan starts.
			if (!scanning) {
				adapter.startLeScan(mLEScanCallback);
				scanning = true;
			}
		} else {
			showBLEDialog();
		}
	}

	/**
	 * 停止扫描设备
	 */
	@RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
	protected void stopScan() {
		L.i(TAG, "停止扫描");
		if (scanning) {
			if (adapter != null) {
				adapter.stopLeScan(mLEScanCallback);
			}
			// Reset even when there is no adapter, so the flag cannot stay true.
			scanning = false;
		}
	}

	public boolean isScanning() {
		return scanning;
	}


	protected abstract void getDevice(BrushDevice brushDevice);


	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

			System.out.println("device = [" + device + "], rssi = [" + rssi + "], scanRecord = [" + scanRecord.length + "]");

			L.e("2017-07-01", "------------------------" + "mLEScanCallback " + device.getAddress());
			/**
			 * 1、地址不为空
			 * 2、获取到厂商信息
			 * 3、服务数据是F9B0和FEF5
             * 4、前两位是ac 0e
			 */
			if (!TextUtils.isEmpty(device.getAddress())) {
				// A null parse result skips the device.
				ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
				if (record != null) {
					L.e("------------------------" + "1" + "----------------------");
					byte[] manufacturerData = record.getManufacturerSpecificData();
					if (!isArrEmpty(manufacturerData)) {
						L.e("------------------------" + "2" + "----------------------");
						List<ParcelUuid> serviceUuids = record.getServiceUuids();
						if (!isListEmpty(serviceUuids)) {
							L.e("------------------------" + "3" + "----------------------");
							// Both the main service UUID and the OTA service UUID must be
							// advertised; a device that advertises only one of them is ignored.
							if (serviceUuids.contains(ParcelUuid.fromString(ToothbrushManager.SERVICE_UUID_STR))
									&& serviceUuids.contains(ParcelUuid.fromString(ToothbrushManager.OTA_SERVICE_STR))) {
								// The manufacturer data must start with the two bytes 0xac 0x0e.
								if (manufacturerData.length > 1 && (byte) 0xac == manufacturerData[0] && (byte) 0x0e == manufacturerData[1]) {
									L.e("manufacturerData = " + ParseData.arr2Str(manufacturerData));
									// Builds a string from the manufacturer data using the
									// arguments 5 and 7. An empty result still reports the device,
									// only without manufacturer and model ids.
									String deviceInfo = ToothbrushBleConfig.getManufacturerInfo(manufacturerData,5,7);
									BrushDevice bleDevice = new BrushDevice();
									bleDevice.setAddress(device.getAddress());
									bleDevice.setName(device.getName());
									bleDevice.setRssi(rssi);
									if (!TextUtils.isEmpty(deviceInfo)) {
										L.e("manufacturerInfo = " + deviceInfo);
										// The info string is split on underscores: the first part
										// becomes the manufacturer id and the second the model id,
										// so "A_B" gives manufacturer "A" and model "B".
										String[] splitStr = deviceInfo.split("_");
										bleDevice.setManufacturerId(splitStr[0]);
										bleDevice.setModelId(splitStr[1]);
										// Nothing here removes repeats, so a device is reported
										// once for every matching advertisement received.
										getDevice(bleDevice);
									}else{
										getDevice(bleDevice);
									}
								}
							}
						}
					}

				}
			}
		}
	};

	/**
	 * byte数组是否为空
	 */
	private boolean isArrEmpty(byte[] b){
		// Null and zero length both count as empty, so callers need no separate null check.
		if(b ==null ||b.length == 0){
			return true;
		}
		return false;
	}

    /**
     * list是否为空
     */
    private boolean isListEmpty(List<ParcelUuid> list){
        // Uses the same rule as isArrEmpty, applied to the advertised service list.
        if(list ==null ||list.size() == 0){
            return true;
        }
        return false;
    }

}
