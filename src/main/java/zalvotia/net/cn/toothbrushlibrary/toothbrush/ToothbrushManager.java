/*
 * Drives one BLE connection to the toothbrush through Android's GATT API and turns its traffic
 * into callback events. After connect, the inner callback chains service discovery, a version read
 * from the write characteristic and the enabling of notifications, so each GATT request starts
 * only after the previous one has finished. Commands are built by ToothbrushBleConfig and written
 * without response. Incoming notifications are parsed in handleDatas, which remaps modes by the
 * cmdType learned from the version string. Firmware update is handed to an OtaManager, whose steps
 * are advanced from the write, descriptor and notification completions seen here.
 */
package zalvotia.net.cn.toothbrushlibrary.toothbrush;

import zalvotia.net.cn.toothbrushlibrary.bleprofile.BleManager;
import zalvotia.net.cn.toothbrushlibrary.config.BrushConfig;
import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;
import zalvotia.net.cn.toothbrushlibrary.utils.L;
import zalvotia.net.cn.toothbrushlibrary.utils.ParseData;
import zalvotia.net.cn.toothbrushlibrary.utils.ToothbrushBleConfig;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Singleton: instances come only from getToothbrushManager, so the connection, the discovered
 * characteristics, cmdType and the OTA state are shared by every caller.
 */
public class ToothbrushManager implements BleManager<ToothbrushManagerCallbacks> {

    /**
     * Receives every event; most paths call it without a null check, so setGattCallbacks must run
     * before connect.
     */
    private ToothbrushManagerCallbacks mCallbacks;
    /**
     * Live connection; null before connect and after closeBluetoothGatt, which hasZalvotiaUUID,
     * readVersion and enableZalvotiaIndication test before using it.
     */
    private BluetoothGatt mBluetoothGatt;
    private static final String TAG = "ToothbrushManager";
    private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
    private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    private static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";
    private static final String ERROR_READ_CHARACTER = "Error on reading character";
    public static final String SERVICE_UUID_STR = "0000f9b0-0000-1000-8000-00805f9b34fb";
    /**
     * onServicesDiscovered picks the write and notify characteristics only from the service with
     * this UUID.
     */
    private static final UUID ZALVOTIA_SERVICE_UUID = UUID.fromString(SERVICE_UUID_STR);
    private static final UUID ZALVOTIA_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000f9b2-0000-1000-8000-00805f9b34fb");
    /**
     * Commands are written here, and readVersion also reads this characteristic to get the version
     * bytes.
     */
    private static final UUID ZALVOTIA_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000f9b1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, written in
     * enableZalvotiaIndication so the device starts sending updates.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String OTA_SERVICE_STR = "0000fef5-0000-1000-8000-00805f9b34fb";
    private List<BluetoothGattService> services;
    private BluetoothGattCharacteristic zalvotiaWriteChara;
    private BluetoothGattCharacteristic zalvotiaNotifyChara;
    private static ToothbrushManager managerInstance = null;
    private OtaManager otaManager;
    /**
     * Set by update and cleared by the next work-state report, which decides whether OTA proceeds;
     * while set, a failed type-5 write reports code 3 instead of 2.
     */
    private boolean readyUpdate; //是否准备升级固件
    private boolean isY1 = false; //是否是第一代Y1牙刷
    /**
     * 0 for an unrecognised version, otherwise 1, 2 or 3 as set in getCmdType; sendCMD and
     * handleDatas use it to fold and remap modes.
     */
    private int cmdType = 0; //判断牙刷机型
    public static final String WRITE_VALUE_ERROR = "Write value error.";
    public static final String GET_VERSION_ERROR = "Get version error.";

    public boolean isY1() {
        return isY1;
    }

    public int getCmdType() {
        return cmdType;
    }

    /**
     * Lazily creates the single instance; synchronized so two threads cannot both see null and
     * build two managers.
     */
    public static synchronized ToothbrushManager getToothbrushManager() {
        if (managerInstance == null) {
            managerInstance = new ToothbrushManager();
        }
        return managerInstance;
    }

    private ToothbrushManager() {

    }


    @Override
    public void setGattCallbacks(ToothbrushManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void connect(Context context, BluetoothDevice bluetoothDevice) {
        L.i(TAG, "ToothbrushManager.connect");
        // Drops any previous connection first, clearing its service cache and OTA file, so only
        // one BluetoothGatt is ever held.
        closeBluetoothGatt();
        // autoConnect is false, so Android makes a direct connection attempt; all results arrive
        // in mGattCallback.
        mBluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback);
    }

    @Override
    public void disconnect() {
        L.d(TAG, "disconnect方法被调用");
        // Only asks the link to drop; the BluetoothGatt object stays open until closeBluetoothGatt
        // or the next connect.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    private final MyBluetoothGattCallback mGattCallback = new MyBluetoothGattCallback();

    public class MyBluetoothGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A non-success status is reported only through onError, so no onDeviceDisconnected
            // follows in that case.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    L.d(TAG, "Device connected");
                    if(mBluetoothGatt!=null){
                        // Discovery is started here, and onDeviceConnected fires straight after,
                        // before any service or characteristic is known.
                        mBluetoothGatt.discoverServices();
                    }
                    mCallbacks.onDeviceConnected();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    L.d(TAG, "Device disconnected");
                    mCallbacks.onDeviceDisconnected();
                }
            } else {
                L.e(TAG, ERROR_CONNECTION_STATE_CHANGE + " (" + status + ")");
                mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                L.i(TAG, "onServicesDiscovered Success");
                L.i(TAG, "onServicesDiscovered status = " + status);
                services = gatt.getServices();
                L.i(TAG, "onServicesDiscovered services = " + services.size());
                // An empty list triggers a new discovery; its result comes back through this same
                // method.
                if (services.size() == 0 || services == null) {
                    if(mBluetoothGatt !=null){
                        mBluetoothGatt.discoverServices();
                    }
                }
                for (BluetoothGattService service : services) {
                    L.i(TAG, "service = " + service.getUuid());
                    final List<BluetoothGattCharacteristic> charas = service.getCharacteristics();
                    for (BluetoothGattCharacteristic chara : charas) {
                        L.i(TAG, "chara uuid = " + chara.getUuid());
                        final List<BluetoothGattDescriptor> descrs = chara.getDescriptors();
                        for (BluetoothGattDescriptor descr : descrs) {
                            L.i(TAG, "descr uuid = " + descr.getUuid());
                            L.e(TAG, "descr permissions = " + descr.getPermissions());

                        }
                    }
                    // Only the matching service sets the characteristics and raises
                    // onServicesDiscovered, so a device without it never gets that event or the
                    // version read.
                    if (service.getUuid().equals(ZALVOTIA_SERVICE_UUID)) {
                        zalvotiaWriteChara = service.getCharacteristic(ZALVOTIA_WRITE_CHARACTERISTIC_UUID);
                        zalvotiaNotifyChara = service.getCharacteristic(ZALVOTIA_NOTIFY_CHARACTERISTIC_UUID);
                        mCallbacks.onServicesDiscovered();
                    }
                }
                // The version read begins only once a write characteristic was found; its
                // completion in onCharacteristicRead then enables notifications.
                if (hasZalvotiaUUID()) {
                    readVersion();
                }
            } else {
                L.e(TAG, ERROR_DISCOVERY_SERVICE + " (" + status + ")");
                mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Ordinary command writes are only logged; the OTA branches below advance
                // OtaManager.
                if (characteristic.getUuid().equals(ZALVOTIA_WRITE_CHARACTERISTIC_UUID)) {
                    byte[] data = characteristic.getValue();
                    L.e(TAG, "onCharacteristicWrite: " + ParseData.arr2Str(data));
                } else if (characteristic.getUuid().equals(OtaManager.OTA_MEM_DEV_UUID)) {
                    int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                    L.e("2017-01-14", "value = " + value);
                    setStep(3);
                } else if (characteristic.getUuid().equals(OtaManager.OTA_GPIO_MAP_UUID)) {
                    setStep(4);
                } else if (characteristic.getUuid().equals(OtaManager.OTA_PATCH_LEN_UUID)) {
                    setStep(5);
                } else if (characteristic.getUuid().equals(OtaManager.OTA_PATCH_DATA_UUID)) {
                    // Each completed patch-data write sends the next block, until the chunk
                    // counter is -1 or an error has been flagged.
                    if (otaManager != null && otaManager.getChunkCounter() != -1 && !otaManager.isHasError()) {
                        otaManager.sendBlock();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Compares against the stored notify characteristic; all non-OTA device data goes to
            // handleDatas.
            if (characteristic.equals(zalvotiaNotifyChara)) {
                byte[] data = characteristic.getValue();
                L.e(TAG, "onCharacteristicChanged: " + ParseData.arr2Str(data));
                handleDatas(data);
            } else if (characteristic.getUuid().equals(OtaManager.OTA_SERV_STATUS_UUID)) {
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                L.d(TAG, String.format("OTA_SERV_STATUS notification: %#04x", value));
                int step = -1;
                int error = -1;
                int memDevValue = -1;
                // Status byte 16 maps to step 3, 2 to step 5, 1 or 3 are passed through as the
                // memory-device value, and any other value is passed as an error code; unset
                // extras stay -1.
                if (value == 16) {
                    step = 3;
                } else if (value == 2) {
                    step = 5;
                } else if (value == 3 || value == 1) {
                    memDevValue = value;
                } else {
                    error = value;
                }
                if (otaManager != null && (step >= 0 || error >= 0 || memDevValue >= 0)) {
                    Intent intent = new Intent();
                    intent.putExtra(OtaManager.OTA_STEP, step);
                    intent.putExtra(OtaManager.OTA_ERROR, error);
                    intent.putExtra(OtaManager.OTA_MEMDEV_VALUE, memDevValue);
                    otaManager.processStep(intent);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.e(TAG, "onCharacteristicRead: --------------------------------");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reference comparison with the stored characteristic, so only the version read
                // started by readVersion is handled.
                if (characteristic == zalvotiaWriteChara) {
                    byte[] data = characteristic.getValue();
                    String version;
                    L.e(TAG, ParseData.arr2Str(data));
                    // A 3-byte value is decoded by ToothbrushBleConfig; every version is then
                    // classified by getCmdType.
                    if (data.length == 3) {
                        version = ToothbrushBleConfig.getVersion(data, 0, 3);
                    } else if (data.length == 9) {
                        int year = 2015 + ((data[0] & 0xff) >> 4);
                        String month = String.format(Locale.ENGLISH, "%02d", data[0] & 0x0f);
                        String day = String.format(Locale.ENGLISH, "%02d", data[1]);
                        float curVersion = data[2] / 10f;
                        String str = String.valueOf((char) data[3]) + (char) data[4] + (char) data[5] + (char) data[6];
                        str = str + (char) data[7] + (char) data[8] + "S" + curVersion + "_" + year + month + day;
                        version = str;
                    } else {
                        version = "";
                        int length = data.length;
                        if (length >= 3) {
                            int year = 2015 + ((data[0] & 0xff) >> 4);
                            String month = String.format(Locale.ENGLISH, "%02d", data[0] & 0x0f);
                            String day = String.format(Locale.ENGLISH, "%02d", data[1]);
                            float curVersion = data[2] / 10f;
                            byte[] bytes = new byte[length - 3];
                            System.arraycopy(data, 3, bytes, 0, bytes.length);
                            StringBuilder str = new StringBuilder();
                            for (byte o : bytes) {
                                str.append((char) o);
                            }
                            version = str + "S" + curVersion + "_" + year + month + day;
                        }
                    }
                    getCmdType(version);
                    // Notifications are enabled only after the version is reported, keeping the
                    // two GATT requests from overlapping.
                    mCallbacks.getVersion(version);
                    enableZalvotiaIndication();
                }
            } else {
                L.e(TAG, ERROR_READ_CHARACTER + " (" + status + ")");
                mCallbacks.onError(ERROR_READ_CHARACTER, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                L.i(TAG, "onDescriptorWrite");
                // The notify characteristic's descriptor write completes the connect chain; the
                // OTA status descriptor instead moves OtaManager to step 2.
                if (descriptor.getCharacteristic().equals(zalvotiaNotifyChara)) {
                    L.i(TAG, "onIndicationSuccess");
                    mCallbacks.onIndicationSuccess();
                } else if (descriptor.getCharacteristic().getUuid().equals(OtaManager.OTA_SERV_STATUS_UUID)) {
                    setStep(2);
                }

            } else {
                L.e(TAG, ERROR_WRITE_DESCRIPTOR + " (" + status + ")");
                mCallbacks.onError(ERROR_WRITE_DESCRIPTOR, status);

            }
        }
    }

    /**
     * Matches the version case-insensitively against fixed strings; anything else, including an
     * empty version, gives cmdType 0, and isY1 is true only for the first group.
     */
    private void getCmdType(String str) {
        if (str == null) return;
        isY1 = false;
        switch (str.toUpperCase(Locale.ENGLISH)) {
            case BrushConfig.BY0_1:
            case BrushConfig.BY1_1:
            case BrushConfig.BY1_2:
                isY1 = true;
                cmdType = 1;
                break;
            case BrushConfig.BY2_1:
            case BrushConfig.BY2_2:
                cmdType = 2;
                break;
            case BrushConfig.BY3_1:
            case BrushConfig.BY3_2:
                cmdType = 3;
                break;
            default:
                cmdType = 0;
                break;
        }
    }

    /**
     * Reads the write characteristic to fetch the version; if the read cannot be started, error
     * code 2 is reported and notifications are enabled anyway so setup still completes.
     */
    private void readVersion() {
        L.e(TAG, "readVersion");
        if (mBluetoothGatt != null) {
            boolean readSuccess = mBluetoothGatt.readCharacteristic(zalvotiaWriteChara);
            Log.i(TAG, "readVersion: readSuccess " + readSuccess);
            if (!readSuccess) {
                mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_UNKNOWN, GET_VERSION_ERROR);
                enableZalvotiaIndication();
            }
        }
    }

    /**
     * Advances OtaManager by one step; does nothing when no update has been started.
     */
    private void setStep(int step) {
        if (otaManager != null) {
            Intent intent = new Intent();
            intent.putExtra(OtaManager.OTA_STEP, step);
            otaManager.processStep(intent);
        }
    }

    @Override
    public void closeBluetoothGatt() {
        L.e(TAG, "closeBluetoothGatt");
        if (mBluetoothGatt == null) {
            return;
        }
        // Clears Android's cached services for this device before closing, so the next connection
        // discovers them again.
        refresh(mBluetoothGatt);
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        // Any exception in this cleanup, including when no update was ever started and otaManager
        // is still null, is swallowed so closing always completes.
        try {
            if (otaManager.getFileUtils() != null) {
                otaManager.getFileUtils().close();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * 开启Aicare的indicate
     */
    private void enableZalvotiaIndication() {
        L.i(TAG, "enableZalvotiaIndication");
        if (mBluetoothGatt != null) {
            if (zalvotiaNotifyChara != null) {
                // Enables delivery locally first; the descriptor write below is what asks the
                // device itself to send notifications.
                mBluetoothGatt.setCharacteristicNotification(zalvotiaNotifyChara, true);
                BluetoothGattDescriptor descriptor = zalvotiaNotifyChara.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean writeSuccess = mBluetoothGatt.writeDescriptor(descriptor);
                // A descriptor write that cannot be queued reports code 2; success is reported
                // later through onDescriptorWrite.
                if (!writeSuccess) {
                    if (mCallbacks != null)
                        mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_UNKNOWN, WRITE_VALUE_ERROR);
                }
                L.i(TAG, "enableZalvotiaIndication sync.......................");
            }
        }
    }

    /**
     * 判断是否有Aicare的uuid
     */
    private boolean hasZalvotiaUUID() {
        // True only while connected and after discovery found the write characteristic; every
        // write and the version read depend on it.
        if (mBluetoothGatt == null || zalvotiaWriteChara == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 写特征值
     *
     * @param value 指令的占位符
     * @param data  指令的值
     */
    private void writeValue(byte value, byte[] data) {
        // The type byte only picks the error reported: code 3 for type 5 during an update, code 2
        // otherwise. Nothing is sent, and nothing reported, when hasZalvotiaUUID is false.
        L.d(TAG, "writeValue");
        if (hasZalvotiaUUID()) {
            zalvotiaWriteChara.setValue(data);
            zalvotiaWriteChara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            boolean writeSuccess = mBluetoothGatt.writeCharacteristic(zalvotiaWriteChara);
            if (!writeSuccess) {
                if (value == ToothbrushBleConfig.QUERY_WORK_STATE && readyUpdate) {
                    mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_OTA, OtaManager.ERROR_SEND_IMG_STR);
                } else {
                    mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_UNKNOWN, WRITE_VALUE_ERROR);
                }
            }
        }
    }

    /**
     * 传入类型和数据，生成指令并发送给硬件
     *
     * @param type 指令的占位符
     */
    @SuppressWarnings("JavadocReference")
    public void sendCMD(byte type, WorkState state) {
        L.d(TAG, "sendCMD");
        // Folds modes back for known models: with cmdType 1 any mode above 6 becomes 5; with
        // cmdType 2 or 3 only modes above 7 do, so mode 7 is sent as is. cmdType 0 leaves the mode
        // alone.
        if (cmdType > 0 && state != null && state.getMode() > 6) {
            if (cmdType == 1) {
                state.setMode((byte) 5);
            } else {
                if (state.getMode() > 7) {
                    state.setMode((byte) 5);
                }
            }
        }
        byte[] cmdData = ToothbrushBleConfig.initCmd(type, state);
        writeValue(type, cmdData);
    }

    /**
     * 传入时间，用于设备与APP的配对
     *
     * @param timeMills 毫秒
     */
    public void sendCMD(long timeMills) {
        // Builds the pairing command from the given milliseconds and sends it as type 0x17.
        L.d(TAG, "sendCMD timeMills = " + timeMills);
        byte[] cmdPair = ToothbrushBleConfig.initPairCmd(timeMills);
        writeValue(ToothbrushBleConfig.REQUEST_PAIR, cmdPair);
    }

    /**
     * 设置设备的Did
     */
    public void setDid(int did) {
        byte[] cmdDid = ToothbrushBleConfig.initDidCmd(did);
        writeValue(ToothbrushBleConfig.OPERATE_DID, cmdDid);
    }

    /**
     * 设置牙刷的名称
     */
    public void setName(String name) {
        byte[] toothbrushName = ToothbrushBleConfig.initNameCmd(name);
        writeValue(ToothbrushBleConfig.OPERATE_DEVICE_NAME, toothbrushName);
    }

    /**
     * 写BIN升级包的内容到设备，开始升级
     */
    public void update(String filename) {
        // Starts OTA in stages: the flag and a fresh OtaManager are set, then a type-5 command is
        // sent; the actual transfer begins only when the next work-state report allows it in
        // handleDatas.
        L.d(TAG, "update filename = " + filename);
        readyUpdate = true;
        otaManager = new OtaManager(mBluetoothGatt, mCallbacks, filename);
        otaManager.setHasError(false);
        sendCMD(ToothbrushBleConfig.QUERY_WORK_STATE, null);

    }

    private void startUpdate() {
        L.d(TAG, "startUpdate");
        if (otaManager != null) {
            // Enables the OTA status notification; its descriptor write then moves OtaManager to
            // step 2.
            otaManager.enableOTANotification();
        }
    }

    /**
     * 升级完成后，向硬件发送重启指令
     */
    public void reboot() {
        L.d(TAG, "reboot");
        // Has no effect unless update has created an OtaManager.
        if (otaManager != null) {
            otaManager.sendRebootSignal();
        }
    }

    /**
     * Created with the Looper of the thread that builds the singleton, which must have one; it
     * only delays the disconnect in handleDatas.
     */
    private Handler mHandler = new Handler();
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    /**
     * 解析BLE返回来的数据
     *
     * @param data BLE的indicate返回的数据
     */
    private void handleDatas(byte[] data) {
        // Only the first matching key, tested in ascending order, is handled, so one packet
        // produces at most one callback.
        SparseArray<Object> sparseArray = ToothbrushBleConfig.handleBleData(data);
        if (sparseArray == null || sparseArray.size() == 0) return;
        if (sparseArray.indexOfKey(ToothbrushBleConfig.SET_PARAM_STATE) >= 0) {
            mCallbacks.getResultState(ToothbrushService.STATE_SET_PARAM, (Byte) sparseArray.get(ToothbrushBleConfig.SET_PARAM_STATE));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.SET_TIME_STATE) >= 0) {
            mCallbacks.getResultState(ToothbrushService.STATE_SET_TIME, (Byte) sparseArray.get(ToothbrushBleConfig.SET_TIME_STATE));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.SET_SN_STATE) >= 0) {
            mCallbacks.getResultState(ToothbrushService.STATE_SET_ID, (Byte) sparseArray.get(ToothbrushBleConfig.SET_SN_STATE));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.WORK_STATE) >= 0) {
            WorkState workState = (WorkState) sparseArray.get(ToothbrushBleConfig.WORK_STATE);
            // With cmdType 1, mode 5 becomes 7 to 11 by preset id 1 to 5, e.g. preset 3 gives mode
            // 9; other modes and ids are kept.
            if (cmdType == 1) {
                if (workState.getMode() == 5) {
                    switch (workState.getPresetId()) {
                        case 1:
                            workState.setMode((byte) 7);
                            break;
                        case 2:
                            workState.setMode((byte) 8);
                            break;
                        case 3:
                            workState.setMode((byte) 9);
                            break;
                        case 4:
                            workState.setMode((byte) 10);
                            break;
                        case 5:
                            workState.setMode((byte) 11);
                            break;
                        default:
                            break;
                    }
                }
            } else if (cmdType > 0) {
                if (workState.getMode() == 3) {
                    workState.setMode((byte) 7);
                } else if (workState.getMode() == 4) {
                    workState.setMode((byte) 3);
                } else if (workState.getMode() == 5) {
                    switch (workState.getPresetId()) {
                        case 1:
                        case 2:
                            workState.setMode((byte) 8);
                            break;
                        case 3:
                            workState.setMode((byte) 9);
                            break;
                        case 4:
                            workState.setMode((byte) 10);
                            break;
                        case 5:
                            workState.setMode((byte) 11);
                            break;
                        default:
                            break;
                    }
                }
            }
            // The first work-state report after update decides: states 0, 2 and 4 start OTA, 1 and
            // 3 pass fixed error codes to OtaManager, and the flag is cleared either way.
            if (readyUpdate) {
                switch (workState.getWorkState()) {
                    case 0:
                    case 2:
                    case 4:
                        startUpdate();
                        break;
                    case 1:
                        otaManager.onError(OtaManager.ERROR_ON_START);
                        break;
                    case 3:
                        otaManager.onError(OtaManager.ERROR_LOW_POWER);
                        break;
                    default:
                        break;
                }
                readyUpdate = false;
            }
            mCallbacks.getWorkState(workState);
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.BATTERY_STATE) >= 0) {
            mCallbacks.getBatteryState((BatteryState) sparseArray.get(ToothbrushBleConfig.BATTERY_STATE));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.REQUEST_DISCONNECT) >= 0) {
            // A disconnect request sends APP_RECEIVED_DISCONNECT, then disconnects 500 ms later
            // through mHandler.
            int o = (Integer) sparseArray.get(ToothbrushBleConfig.REQUEST_DISCONNECT);
            if (o == ToothbrushBleConfig.REQUEST_DISCONNECT) {
                sendCMD(ToothbrushBleConfig.APP_RECEIVED_DISCONNECT, null);
                mHandler.postDelayed(disconnectRunnable, 500);
            }
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.DEVICE_SN) >= 0) {
            mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_SN, (String) sparseArray.get(ToothbrushBleConfig.DEVICE_SN));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.DEVICE_TIME) >= 0) {
            mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_TIME, (String) sparseArray.get(ToothbrushBleConfig.DEVICE_TIME));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.HISTORY) >= 0) {
            mCallbacks.getHistoryCount((Integer) sparseArray.get(ToothbrushBleConfig.HISTORY));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.HISTORY_CANCEL) >= 0) {
            mCallbacks.getResultState(ToothbrushService.STATE_CANCEL_HISTORY, (Byte) sparseArray.get(ToothbrushBleConfig.HISTORY_CANCEL));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.HISTORY_DELETE) >= 0) {
            mCallbacks.getResultState(ToothbrushService.STATE_DELETE_HISTORY, (Byte) sparseArray.get(ToothbrushBleConfig.HISTORY_DELETE));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.HISTORY_DATA) >= 0) {
            mCallbacks.getHistoryData((HistoryData) sparseArray.get(ToothbrushBleConfig.HISTORY_DATA));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.WORK_DATA) >= 0) {
            mCallbacks.getWorkData((WorkData) sparseArray.get(ToothbrushBleConfig.WORK_DATA));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.UNKNOWN_DATA) >= 0) {
            mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_UNKNOWN, (String) sparseArray.get(ToothbrushBleConfig.UNKNOWN_DATA));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.USER_AUTH) >= 0) {
            mCallbacks.getAuthState((Byte) sparseArray.get(ToothbrushBleConfig.USER_AUTH));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.MODE_GEAR) >= 0) {
            mCallbacks.getGears((GearBean) sparseArray.get(ToothbrushBleConfig.MODE_GEAR));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.DID) >= 0) {
            mCallbacks.getResultState(16, (Byte) sparseArray.get(ToothbrushBleConfig.DID));
        } else if (sparseArray.indexOfKey(ToothbrushBleConfig.DEVICE_NAME) >= 0) {
            mCallbacks.getResultState(17, (Byte) sparseArray.get(ToothbrushBleConfig.DEVICE_NAME));
        }
    }


    /**
     * Calls the hidden refresh method of BluetoothGatt by reflection; any failure is logged and
     * false returned, so callers never see an exception.
     */
    public static boolean refresh(BluetoothGatt bluetoothGatt) {
        boolean isRefresh = false;
        try {
            L.d(TAG, "refresh device cache");
            final Method refresh = bluetoothGatt.getClass().getMethod("refresh", (Class[]) null);
            if (refresh != null) {
                isRefresh = (Boolean) refresh.invoke(bluetoothGatt, (Object[]) null);
                if (!isRefresh) {
                    L.d(TAG, "refresh failed");
                }
            }
        } catch (Exception e) {
            L.e(TAG, "An exception occurred while refreshing device cache");
        }

        return isRefresh;
    }

}
