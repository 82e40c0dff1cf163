package zalvotia.net.cn.toothbrushlibrary.utils;

import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;

import android.text.TextUtils;
import android.util.SparseArray;

import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

public class ToothbrushBleConfig {
    private static final String TAG = "ToothbrushBleConfig";
    /**
     * ble response data start flag
     */
    public static final byte START_FLAG = (byte) 0xac;
    /**
     * product id
     */
    public static final byte PRODUCT_ID = (byte) 0x00;
    /**
     * ble response data end flag
     */
    private static final byte END_FLAG = (byte) 0xff;
    /**
     * CMD DeviceID
     */
    public static final byte DEVICE_ID = (byte) 0x0e;
    /**
     * sum start index
     */
    private static final int SUM_START = 2;
    /**
     * set work param state
     */
    public static final int SET_PARAM_STATE = 0;
    /**
     * set time state
     */
    public static final int SET_TIME_STATE = 1;
    /**
     * set device sn state
     */
    public static final int SET_SN_STATE = 2;
    /**
     * work state flag
     */
    public static final int WORK_STATE = 3;
    /**
     * battery state flag
     */
    public static final int BATTERY_STATE = 4;
    /**
     * request disconnect
     */
    public static final int REQUEST_DISCONNECT = 5;
    /**
     * device SN
     */
    public static final int DEVICE_SN = 6;
    /**
     * device time
     */
    public static final int DEVICE_TIME = 7;
    /**
     * device history info
     */
    public static final int HISTORY = 8;
    /**
     * cancel history
     */
    public static final int HISTORY_CANCEL = 9;
    /**
     * delete history
     */
    public static final int HISTORY_DELETE = 10;
    /**
     * history data
     */
    public static final int HISTORY_DATA = 11;
    /**
     * work data
     */
    public static final int WORK_DATA = 12;
    /**
     * unknown data
     */
    public static final int UNKNOWN_DATA = 13;
    /**
     * device operate the user to auth
     */
    public static final int USER_AUTH = 14;
    /**
     * Mode Gear
     */
    public static final int MODE_GEAR = 15;
    /**
     * Did
     */
    public static final int DID = 16;
    /**
     * device name
     */
    public static final int DEVICE_NAME = 17;
    /**
     * Unknown command flag
     */
    public static final byte UNKNOWN_COMMAND = (byte) 0xff;
    /**
     * set work mode operate
     */
    public static final byte SET_WORK_PARAM = 0x03;
    /**
     * query work state operate
     */
    public static final byte QUERY_WORK_STATE = 0x05;
    /**
     * query battery state operate
     */
    public static final byte QUERY_BATTERY_STATE = 0x07;
    /**
     * change work state operate
     */
    public static final byte CHANGE_WORK_STATE = 0x09;
    /**
     * notify the device that the app has received its data
     */
    public static final byte APP_RECEIVED_DISCONNECT = 0x0b;
    /**
     * operate device sn
     */
    public static final byte OPERATE_DEVICE_SN = 0x0c;
    /**
     * operate time
     */
    public static final byte OPERATE_TIME = 0x0e;
    /**
     * operate history
     */
    public static final byte OPERATE_HISTORY = 0x10;
    /**
     * query mode gear
     */
    public static final byte QUERY_GEAR = 0x19;
    /**
     * Operate Did
     */
    public static final byte OPERATE_DID = 0x1A;
    /**
     * Operate device name
     */
    public static final byte OPERATE_DEVICE_NAME = 0x1B;
    /**
     * set work mode result
     */
    private static final byte SET_WORK_PARAM_RESULT = 0x04;
    /**
     * work state result
     */
    private static final byte WORK_STATE_RESULT = 0x06;
    /**
     * battery state result
     */
    private static final byte BATTERY_STATE_RESULT = 0x08;
    /**
     * device request disconnect
     */
    private static final byte DEVICE_REQUEST_DISCONNECT = 0x0A;
    /**
     * operate device sn result
     */
    private static final byte OPERATE_DEVICE_SN_RESULT = 0x0d;
    /**
     * operate time result
     */
    private static final byte OPERATE_TIME_RESULT = 0x0f;
    /**
     * operate history result
     */
    private static final byte OPERATE_HISTORY_RESULT = 0x11;
    /**
     * history data first flag
     */
    private static final byte HISTORY_FLAG = 0x12;
    /**
     * work data flag
     */
    private static final byte WORK_DATA_FLAG = 0x13;
    /**
     * user query result
     */
    private static final byte USER_QUERY_RESULT = 0x16;
    /**
     * 清洁模式
     */
    public static final byte CLEAN_MODE = 1;
    /**
     * 美白模式
     */
    public static final byte WHITE_MODE = 2;
    /**
     * 按摩模式
     */
    public static final byte MASSAGE_MODE = 3;
    /**
     * 敏感模式
     */
    public static final byte SENSITIVE_MODE = 4;
    /**
     * 预设模式
     */
    public static final byte PRESET_MODE = 5;
    /**
     * 自定义模式	自定义模式不支持查询，  可以操作更改  自定义的工作状态；查询工作状态时模式值为 0x06， Gear + Custom_Id。
     */
    public static final byte CUSTOM_MODE = 6;
    /**
     * 牙齿抛光模式
     */
    public static final byte POLISH_MODE = 7;
    /**
     * 护龈模式
     */
    public static final byte GUM_CARE_MODE = 8;
    /**
     * 清新模式
     */
    public static final byte REFRESH_MODE = 9;
    /**
     *  Mascare 模式显示为 IOS 和安卓 文件定义的模式; XXX 客户端显示的为详细名称
     */
    public static final byte MASCARE_MODE = 10;
    /**
     *  柔和模式
     */
    public static final byte SOFT_MODE = 11;
    /**
     * 无设置
     */
    private static final byte DEFAULT = (byte) 0x00;
    /**
     * 最大频率等级
     */
    private static final byte MAX_LEVEL = (byte) 0x08;
    /**
     * 最大时间
     */
    private static final byte MAX_DURATION = (byte) 0x19;
    /**
     * 查询牙刷历史
     */
    public static final byte QUERY_HISTORY = (byte) 0x01;
    /**
     * 取消牙刷历史
     */
    public static final byte CANCEL_HISTORY = (byte) 0x02;
    /**
     * 删除历史
     */
    public static final byte DELETE_HISTORY = (byte) 0x03;
    /**
     * request pair
     */
    public static final byte REQUEST_PAIR = 0x17;

    /**
     * 操作牙刷命令
     *
     * @param index     命令枚举
     * @param workState 工作模式参数（如果操作命令为 SET_WORK_PARAM 则需要）
     * @return 命令byte[]
     */
    public static byte[] initCmd(byte index, WorkState workState) {
        // Every command frame is 14 bytes: start flag, product id, command, payload length at
        // index 3, payload from index 4, checksum at 12, end flag at 13. A command without a case
        // here still gets a valid header with an all-zero payload.
        byte[] b = new byte[14];
        switch (index) {
            case QUERY_BATTERY_STATE://电池信息查询命令
            case QUERY_WORK_STATE://工作模式查询命令
            case CHANGE_WORK_STATE://工作模式改变命令
            case APP_RECEIVED_DISCONNECT://通知牙刷APP已经收到电量及工作状态
            case QUERY_GEAR:
                b[3] = 0x01;
                b[4] = 0x01;
                break;
            case OPERATE_HISTORY://查询牙刷历史数据
                b[3] = 0x01;
                if (workState != null) {
                    b[4] = workState.getOperateHistoryCmd();
                }
                break;
            case SET_WORK_PARAM://send work mode to set ble device param
                b[3] = 0x04;
                if (workState != null) {
                    setWorkStateByte(workState, b);
                }
                break;
            case OPERATE_DEVICE_SN://query ble device SN
                // With a work state but an empty SN, the payload stays all zeros, including the
                // length byte. A null work state sends a query with length 1.
                if (workState != null) {
                    String deviceSN = workState.getDeviceSN();
                    if (!TextUtils.isEmpty(deviceSN)) {
                        b[3] = 0x05;
                        b[4] = 0x01;
                        setInfoBytes(b, getDeviceSN(deviceSN));
                    }
                } else {
                    b[3] = 0x01;
                }
                break;
            case OPERATE_TIME://query ble device time
                // With a work state whose isSetTime() is false, the payload stays all zeros,
                // including the length byte. Only a null work state sends the length-1 query.
                if (workState != null) {
                    boolean isSetTime = workState.isSetTime();
                    if (isSetTime) {
                        b[3] = 0x05;
                        b[4] = 0x01;
                        // The current time goes out as seconds since the epoch, truncated to int.
                        // setInfoBytes then reverses its byte order into indexes 5 to 8.
                        setInfoBytes(b, ParseData.int2Bytes((int) (System.currentTimeMillis() / 1000)));
                    }
                } else {
                    b[3] = 0x01;
                }
                break;
        }
        setBytes(b, index);
        L.e(TAG, "initCmd: " + ParseData.arr2Str(b));
        return b;
    }

    /**
     * @param timeMills 当前毫秒值,用于辅助连接
     * @return 命令byte[]
     */
    public static byte[] initPairCmd(long timeMills) {
        byte[] b = new byte[14];
        b[3] = (byte) 0x08;
        // The millisecond value fills the payload from index 4 onward. An 8-byte array reaches
        // index 11, which is the last byte before the checksum; any longer array would be
        // overwritten by setBytes or overflow the frame.
        byte[] timeBytes = ParseData.long2Bytes(timeMills);
        for (int i = 0; i < timeBytes.length; i++) {
            b[i + 4] = timeBytes[i];
        }
        setBytes(b, REQUEST_PAIR);
        return b;
    }

    /**
     * @param did broad did
     * @return 命令byte[]
     */
    public static byte[] initDidCmd(int did) {
        byte[] b = new byte[14];
        b[3] = (byte) 0x01;
        byte[] didArr = ParseData.int2byte(did);
        // The did bytes are copied from index 4, so the array from int2byte must fit in indexes 4
        // to 11.
        System.arraycopy(didArr, 0, b, 4, didArr.length);
        setBytes(b, OPERATE_DID);
        return b;
    }

    /**
     * 设置数组的命令头部信息
     *
     * @param b         数组byte[]
     * @param orderFlag 命令标识
     */
    private static void setBytes(byte[] b, byte orderFlag) {
        b[0] = START_FLAG;
        b[1] = PRODUCT_ID;
        b[2] = orderFlag;
        // The header must be written before the checksum, because getByteSum returns 0xff unless
        // bytes 0 and 1 already hold the start flag and product id. The sum covers indexes 2 to 11
        // of a 14-byte frame, and the command byte and payload length count toward it.
        b[b.length - 2] = getByteSum(b, SUM_START, b.length - 2);
        b[b.length - 1] = END_FLAG;
    }

    /**
     * @param name device name
     * @return 命令byte[]
     */
    public static byte[] initNameCmd(String name) {
        // This 20-byte name frame gets no checksum or end flag. Name bytes fill indexes 3 to 18,
        // which is why names are limited to 16 bytes in the platform default charset.
        byte[] b = new byte[20];
        b[0] = START_FLAG;
        b[1] = PRODUCT_ID;
        b[2] = OPERATE_DEVICE_NAME;
        byte[] nameArr = name.getBytes();
        if (nameArr.length > 16) {
            throw new UnsupportedOperationException("The name is too long!");
        }
        System.arraycopy(nameArr, 0, b, 3, nameArr.length);
        return b;
    }

    /**
     * set work mode param
     *
     * @param workState work mode param
     * @param b         set ble topic to send
     */
    private static void setWorkStateByte(WorkState workState, byte[] b) {
        byte mode = workState.getMode();
        byte presetId = workState.getPresetId();
        byte freqLevel = workState.getFreqLevel();
        byte dutyLevel = workState.getDutyLevel();
        byte duration = workState.getDuration();
        switch (mode) {
            case CLEAN_MODE:
            case WHITE_MODE:
            case MASSAGE_MODE:
            case SENSITIVE_MODE:
            case POLISH_MODE:
            case GUM_CARE_MODE:
            case REFRESH_MODE:
            case MASCARE_MODE:
            case SOFT_MODE:
                b[4] = mode;
                // Standard modes accept level 0, but custom mode requires levels 1 to 8. Duration
                // must be 1 to 0x19 in every mode. A mode value outside these cases leaves indexes
                // 4 to 7 all zero, and no exception is thrown.
                if (freqLevel >= DEFAULT && freqLevel <= MAX_LEVEL) {
                    b[5] = freqLevel;
                    if (dutyLevel >= DEFAULT && dutyLevel <= MAX_LEVEL) {
                        b[6] = dutyLevel;
                        if (duration > DEFAULT && duration <= MAX_DURATION) {
                            b[7] = duration;
                        } else {
                            throw new UnsupportedOperationException("Unknown command, duration must be 0x01~0x19");
                        }
                    } else {
                        throw new UnsupportedOperationException("Unknown command, duty level must be 0x00~0x08");
                    }
                } else {
                    throw new UnsupportedOperationException("Unknown command, frequency level must be 0x00~0x08");
                }
                break;
            case PRESET_MODE://set preset mode
                b[4] = mode;
                // Preset mode sends the preset id in place of the frequency level and leaves the
                // duty byte at 0.
                if (presetId > DEFAULT && presetId <= 0x05) {
                    b[5] = presetId;
                    if (duration > DEFAULT && duration <= MAX_DURATION) {
                        b[7] = duration;
                    } else {
                        throw new UnsupportedOperationException("Unknown command, duration " +
                                "must be 0x01~0x19");
                    }
                } else {
                    throw new UnsupportedOperationException("Unknown command, presetId must be" +
                            " 0x01~0x05");
                }
                break;
            case CUSTOM_MODE://set custom mode
                b[4] = mode;
                if (freqLevel > DEFAULT && freqLevel <= MAX_LEVEL) {
                    b[5] = freqLevel;
                    if (dutyLevel > DEFAULT && dutyLevel <= MAX_LEVEL) {
                        b[6] = dutyLevel;
                        if (duration > DEFAULT && duration <= MAX_DURATION) {
                            b[7] = duration;
                        } else {
                            throw new UnsupportedOperationException("Unknown command, duration " +
                                    "must be 0x01~0x19");
                        }
                    } else {
                        throw new UnsupportedOperationException("Unknown command, " +
                                "Custom Mode duty level must be 0x01~0x08");
                    }
                } else {
                    throw new UnsupportedOperationException("Unknown command, " +
                            "Custom Mode frequency level must be 0x01~0x08");
                }
                break;
        }
    }

    /**
     * set device time or device sn
     * @param b byte[]
     * @param bytes set ble device param
     */
    private static void setInfoBytes(byte[] b, byte[] bytes) {
        // The four bytes go into indexes 5 to 8 in reverse order, so the least significant byte
        // goes first when the source array is big-endian. The source array must have at least 4
        // bytes.
        b[5] = bytes[3];
        b[6] = bytes[2];
        b[7] = bytes[1];
        b[8] = bytes[0];
    }

    /**
     * check sum result
     *
     * @param b     data
     * @param start sum start index
     * @param end   sum end index
     * @return by counting data results a byte
     */
    private static byte getByteSum(byte[] b, int start, int end) {
        // A buffer without the start flag and product id gets UNKNOWN_COMMAND instead of a sum.
        // checkData treats that as a match only when the checksum byte also holds 0xff.
        if (b[0] == START_FLAG && b[1] == PRODUCT_ID) {
            int j = 0;
            for (int i = start; i < end; i++) {
                j += b[i];
            }
            // PRODUCT_ID is 0, so this mask keeps every bit. The checksum is the low byte of the
            // sum of bytes from SUM_START up to, but not including, the checksum byte. Each byte
            // counts as signed, which gives the same low byte as an unsigned sum.
            int result = j & ~PRODUCT_ID;
            return (byte) result;
        }
        return UNKNOWN_COMMAND;
    }

    /**
     * check data
     *
     * @param b data
     * @return Whether is the correct data
     */
    private static boolean checkData(byte[] b) {
        // Only 14- and 20-byte frames ending in END_FLAG are checked. Longer data, and frames that
        // fail this check, go on to the fragment tests in handleBleData.
        if ((b.length == 14 ||//判断接收数据的长度
                b.length == 20) &&//判断结束标识
                b[b.length - 1] == END_FLAG) {
            byte result = getByteSum(b, SUM_START, b.length - 2);//获取校验和的值
            L.e(TAG, "result = " + result);
            L.e(TAG, "b[SUM_END] = " + b[b.length - 2]);
            if (result != UNKNOWN_COMMAND && result == b[b.length - 2]) {//判断结果是否正确
                return true;
            } else if (result == UNKNOWN_COMMAND && b[b.length - 2] == UNKNOWN_COMMAND) {
                return true;
            }
        }
        return false;
    }

    /**
     * handle ble data
     *
     * @param b response data
     * @return data SparseArray
     */
    public static SparseArray<Object> handleBleData(byte[] b) {
        SparseArray<Object> sparseArray = new SparseArray<>();
        if (checkData(b)) {//判断是否正确的数据
            byte result;
            switch (b[2]) {
                case SET_WORK_PARAM_RESULT://返回设置工作状态
                    result = getSetWorkParamResult(b);
                    if (result == UNKNOWN_COMMAND) {//返回未知
                        sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
                    } else {
                        sparseArray.put(SET_PARAM_STATE, result);
                    }
                    break;
                case WORK_STATE_RESULT://返回工作状态
                    WorkState workState = getWorkStateResult(b);
                    if (workState != null) {
                        sparseArray.put(WORK_STATE, workState);
                    } else {
                        sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
                    }
                    break;
                case BATTERY_STATE_RESULT://返回电池状态
                    BatteryState batteryState = getBatteryStateResult(b);
                    if (batteryState != null) {
                        sparseArray.put(BATTERY_STATE, batteryState);
                    } else {
                        sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
                    }
                    break;
                case DEVICE_REQUEST_DISCONNECT://返回设备断开
                    if (b[3] == 0x01 && b[4] == 0x01) {
                        sparseArray.put(REQUEST_DISCONNECT, REQUEST_DISCONNECT);
                    } else {
                        sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
                    }
                    break;
                case OPERATE_DEVICE_SN_RESULT://返回查询序列号
                    getOperateDeviceSNResult(b, sparseArray);
                    break;
                case OPERATE_TIME_RESULT://返回查询时间
                    getOperateTimeResult(b, sparseArray);
                    break;
                case OPERATE_HISTORY_RESULT://返回查询历史数据
                    getOperateHistoryResult(b, sparseArray);
                    break;
                case USER_QUERY_RESULT://返回认证结果
                    if (b[3] == 0x01) {
                        switch (b[4]) {
                            case 0x01://认证成功
                            case 0x02:
                            case 0x03:
                                sparseArray.put(USER_AUTH, b[4]);
                                break;
                            default:
                                sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
                                break;
                        }
                    } else {
                        sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
                    }
                    break;
                case QUERY_GEAR:
                    GearBean gearBean = getModeInfo(b);
                    if (gearBean != null) {
                        sparseArray.put(MODE_GEAR, gearBean);
                    } else {
                        sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
                    }
                    break;
                case OPERATE_DID:
                    getOperateDidResult(b, sparseArray);
                    break;
                case OPERATE_DEVICE_NAME:
                    getOperateNameResult(b, sparseArray);
                    break;
                default:
                    sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
                    break;
            }
        } else if (isHistoryData(b)) {
            byte[] historyBytes = getConcatBytes(b, HISTORY_INDEX);
            getHistoryData(historyBytes, sparseArray);
        } else if (isWorkData(b)) {
            byte[] workDataBytes = getConcatBytes(b, WORK_DATA_INDEX);
            getWorkData(workDataBytes, sparseArray);
        } else {
            sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
        }
        return sparseArray;
    }

    /**
     * parse the two mode menus; the custom mode is moved from the first menu to the end of the second
     *
     * @param b response data
     * @return mode gear info, or null if the menu sizes do not fit the data
     */
    public static GearBean getModeInfo(byte[] b) {
        if (b == null || b.length < 5) {
            return null;
        }
        int menuOneCount = b[3];
        // Layout: the menu one count is at index 3, then its entries, then the menu two count,
        // then its entries. These checks keep every read below inside the array, and negative
        // counts are rejected.
        if (menuOneCount < 0 || 4 + menuOneCount >= b.length) {
            return null;
        }
        int menuTwoCount = b[4 + menuOneCount];
        if (menuTwoCount < 0 || 5 + menuOneCount + menuTwoCount > b.length) {
            return null;
        }
        Byte[][] result = new Byte[2][];
        boolean diyStatus = false;
        for (int i = 0; i < menuOneCount; i++) {
            // If CUSTOM_MODE appears in menu one, it is dropped from there and appended once to
            // the end of menu two. If menu one lists it twice, result[0] is one element too short
            // and the copy overflows.
            if (b[3 + i + 1] == CUSTOM_MODE) {
                diyStatus = true;
                break;
            }
        }
        if (diyStatus) {
            result[0] = new Byte[menuOneCount - 1];
            int count = 0;
            for (int i = 0; i < menuOneCount; i++) {
                if (b[3 + i + 1] != CUSTOM_MODE) {
                    result[0][count++] = b[3 + i + 1];
                }
            }

            result[1] = new Byte[menuTwoCount + 1];
            for (int i = 0; i < menuTwoCount; i++) {
                // Menu two entries start right after its count, at index 3 + b[3] + 2.
                result[1][i] = b[3 + b[3] + 1 + i + 1];
            }
            result[1][menuTwoCount] = CUSTOM_MODE;

        } else {
            result[0] = new Byte[menuOneCount];
            result[1] = new Byte[menuTwoCount];
            for (int i = 0; i < menuOneCount; i++) {
                result[0][i] = b[3 + i + 1];
            }
            for (int i = 0; i < menuTwoCount; i++) {
                result[1][i] = b[3 + b[3] + 1 + i + 1];
            }
        }
        GearBean gearBean = new GearBean();
        gearBean.setGears(result);
        return gearBean;
    }

    /**
     * get work mode result data
     *
     * @param b response data
     * @return work mode result
     */
    private static byte getSetWorkParamResult(byte[] b) {
        if (b[3] == 0x01) {
            return b[4];
        }
        return UNKNOWN_COMMAND;
    }

    /**
     * get work state data
     *
     * @param b response data
     * @return work state data
     */
    private static WorkState getWorkStateResult(byte[] b) {
        // A work state reply has payload length 7: state, mode, two mode-specific bytes, duration,
        // strength and work node. An unknown mode gives null, which the caller reports as unknown
        // data.
        if (b[3] == 0x07) {
            WorkState mWorkState = new WorkState();
            mWorkState.setWorkState(b[4]);
            switch (b[5]){
                case CLEAN_MODE:
                case WHITE_MODE:
                case MASSAGE_MODE:
                case SENSITIVE_MODE:
                case CUSTOM_MODE:
                case POLISH_MODE:
                case GUM_CARE_MODE:
                case REFRESH_MODE:
                case MASCARE_MODE:
                case SOFT_MODE:
                    mWorkState.setFreqLevel(b[6]);
                    mWorkState.setDutyLevel(b[7]);
                    break;
                case PRESET_MODE:
                    mWorkState.setPresetId(b[6]);
                    break;
                default:
                    return null;
            }
            mWorkState.setMode(b[5]);
            mWorkState.setDuration(b[8]);
            mWorkState.setStrength(b[9]);
            mWorkState.setWorkNode(b[10]);
            return mWorkState;
        }
        return null;
    }

    /**
     * get battery state data
     *
     * @param b response data
     * @return battery state data
     */
    private static BatteryState getBatteryStateResult(byte[] b) {
        if (b[3] == 0x05) {
            BatteryState mBatteryState = new BatteryState();
            mBatteryState.setChargerState(b[4]);
            mBatteryState.setBatteryState(b[5]);
            mBatteryState.setPowerState(b[6]);
            // Bytes 7 and 8 are divided by 1000, so a reading of 3700 becomes 3.7. Byte 9 is
            // scaled by 10, so 0x32 becomes 500.
            mBatteryState.setBattery(ParseData.getData(7, 8, b) / 1000.0);
            mBatteryState.setMaxElectricity((b[9] & 0xff) * 10);
            mBatteryState.setCapacity(ParseData.getData(10, 11, b));
            return mBatteryState;
        }
        return null;
    }

    /**
     * get operate Did data
     *
     * @param b command byte[]
     * @param sparseArray data SparseArray
     */
    private static void getOperateDidResult(byte[] b, SparseArray<Object> sparseArray) {
        sparseArray.put(DID, b[4]);
    }

    /**
     * get operate name data
     *
     * @param b command byte[]
     * @param sparseArray data SparseArray
     */
    private static void getOperateNameResult(byte[] b, SparseArray<Object> sparseArray) {
        sparseArray.put(DEVICE_NAME, b[4]);
    }

    /**
     * get operate device sn data
     *
     * @param b command byte[]
     * @param sparseArray data SparseArray
     */
    private static void getOperateDeviceSNResult(byte[] b, SparseArray<Object> sparseArray) {
        if (b[3] == 0x05 && b[4] == 0x00) {//返回牙刷序列号
            // The four SN bytes are reversed before hex formatting, which mirrors the order that
            // setInfoBytes uses on the way out.
            byte[] snBytes = Arrays.copyOfRange(b, 5, 9);
            sparseArray.put(DEVICE_SN, ParseData.toHexString(ParseData.reverse(snBytes, 0,
                    snBytes.length - 1)));
        } else if (b[3] == 0x02 && b[4] == 0x01) {//返回设置序列号的结果 0x01 操作成功
            sparseArray.put(SET_SN_STATE, b[5]);
        } else {
            sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
        }
    }

    /**
     * get operate time data
     *
     * @param b command byte[]
     * @param sparseArray data SparseArray
     */
    private static void getOperateTimeResult(byte[] b, SparseArray<Object> sparseArray) {
        if (b[3] == 0x05 && b[4] == 0x00) {//返回设备时间
            byte[] bytes = Arrays.copyOfRange(b, 5, 9);
            sparseArray.put(DEVICE_TIME, getDeviceTime(bytes));
        } else if (b[3] == 0x02 && b[4] == 0x01) {//返回设置时间的结果 0x01 操作成功
            sparseArray.put(SET_TIME_STATE, b[5]);
        } else {
            sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
        }
    }

    private static String getDeviceTime(byte[] b) {
        byte[] timeBytes = ParseData.reverse(b, 0, b.length - 1);
        // The device time is in seconds and is widened to long before multiplying by 1000, so it
        // does not overflow int.
        return ParseData.getTime((long) ParseData.bytes2Int(timeBytes) * 1000);
    }

    /**
     * get operate history data
     *
     * @param b command byte[]
     * @param sparseArray data SparseArray
     */
    private static void getOperateHistoryResult(byte[] b, SparseArray<Object> sparseArray) {
        if (b[3] == 0x03 && b[4] == 0x01) {//获取历史实体条数
            sparseArray.put(HISTORY, ParseData.getData(5, 6, b));
        } else if (b[3] == 0x02 && b[4] == 0x02) {//返回取消历史结果
            sparseArray.put(HISTORY_CANCEL, b[5]);
        } else if (b[3] == 0x02 && b[4] == 0x03) {//返回删除历史结果
            sparseArray.put(HISTORY_DELETE, b[5]);
        } else {
            sparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
        }
    }

    /**
     * get device SN byte[]
     *
     * @param deviceId device SN str
     * @return device SN byte[]
     */
    private static byte[] getDeviceSN(String deviceId) {
        if (!ParseData.isDeviceSN(deviceId)) {
            throw new UnsupportedCharsetException("The device id is error!");
        }
        int length = deviceId.length();
        // Short SNs are left-padded with zeros to 8 characters, so that they convert to four bytes
        // for setInfoBytes.
        if (length < 8) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < 8 - length; i++) {
                buffer.append("0");
            }
            buffer.append(deviceId);
            deviceId = buffer.toString();
        }
        return ParseData.toByteArray(deviceId);
    }

    private static byte[] preByte = null;

    /**
     * whether is a history data
     *
     * @param b data
     * @return true : yes , false : no
     */
    private static boolean isHistoryData(byte[] b) {
        // The tests must run in this order, because each check resets or replaces preByte. An
        // opening packet is stored and reported as history. A packet that follows it only counts
        // if the stored opener had sequence 0x00 and this one starts with 0x01. Any other packet
        // clears the stored opener.
        if (!isHistoryStart(b) && b[0] != 0x01 || b.length <= 14) {
            if (preByte != null) {
                // preByte is shared with isWorkData, which runs next inside handleBleData, so a
                // work opener is left for that check to pair or clear.
                if (isHistoryStart(preByte) && preByte[HISTORY_INDEX] == 0x00 && b[0] == 0x01) {
                    preByte = null;
                    return true;
                } else {
                    preByte = isWorkDataStart(preByte) ? preByte : null;
                    return false;
                }
            } else {
                preByte = null;
                return false;
            }
        } else {
            preByte = b;
            return true;
        }
    }

    /**
     * whether is a history data start
     *
     * @param b data
     * @return true : yes , false : no
     */
    private static boolean isHistoryStart(byte[] b) {
        if (b[0] == START_FLAG && b[1] == PRODUCT_ID && b[2] == HISTORY_FLAG) {
            return true;
        }
        return false;
    }

    /**
     * whether is a work data
     *
     * @param b data
     * @return true : yes , false : no
     */
    private static boolean isWorkData(byte[] b) {
        // Same pairing rule as for history packets, but for work data. Here the stored opener must
        // carry 0x10 at byte 3 and the follow-up must start with 0x11.
        if (!isWorkDataStart(b) && b[0] != 0x11 || b.length <= 14) {
            if (preByte != null) {
                if (isWorkDataStart(preByte) && preByte[WORK_DATA_INDEX] == 0x10 && b[0] == 0x11) {
                    preByte = null;
                    return true;
                } else {
                    preByte = null;
                    return false;
                }
            } else {
                preByte = null;
                return false;
            }
        } else {
            preByte = b;
            return true;
        }
    }

    /**
     * whether is a work data start
     *
     * @param b data
     * @return true : yes , false : no
     */
    private static boolean isWorkDataStart(byte[] b) {
        if (b[0] == START_FLAG && b[1] == PRODUCT_ID && b[2] == WORK_DATA_FLAG) {
            return true;
        }
        return false;
    }

    /**
     * get history data
     *
     * @param b           data
     * @param sparseArray data SparseArray
     */
    private static void getHistoryData(byte[] b, SparseArray<Object> sparseArray) {
        // Offsets are into the joined history buffer, and field positions are 2 bytes later than
        // in getWorkData. Index 20 is skipped here, and mode-specific bytes are read only for
        // modes 1 to 7.
        if (b.length > 20) {
            L.e(TAG, "getHistoryData: " + ParseData.arr2Str(b));
            int id = ParseData.getData(4, 5, b);
            WorkData workData = new WorkData();
            switch (b[7]) {
                case CLEAN_MODE:
                case WHITE_MODE:
                case MASSAGE_MODE:
                case SENSITIVE_MODE:
                case CUSTOM_MODE:
                case POLISH_MODE:
                    workData.setFreqLevel(b[8]);
                    workData.setDutyLevel(b[9]);
                    break;
                case PRESET_MODE:
                    workData.setPresetId(b[8]);
                    break;
                default:
                    break;
            }
            workData.setMode(b[7]);
            workData.setDuration(b[10]);
            workData.setStartTime(getDeviceTime(Arrays.copyOfRange(b, 11, 15)));
            workData.setWorkTime(ParseData.getData(15, 16, b));
            workData.setOverPowerCount(ParseData.getData(b[17]));
            workData.setOverPowerTime(ParseData.getData(18, 19, b));
            workData.setLeftBrushTime(ParseData.getData(21, 22, b));
            workData.setRightBrushTime(ParseData.getData(23, 24, b));
            sparseArray.put(HISTORY_DATA, new HistoryData(id, workData));
        }
    }

    /**
     * get work data
     *
     * @param b           data
     * @param sparseArray data SparseArray
     */
    private static void getWorkData(byte[] b, SparseArray<Object> sparseArray) {
        if (b.length > 20) {
            L.e(TAG, "getWorkData: " + ParseData.arr2Str(b));
            WorkData workData = new WorkData();
            switch (b[5]) {
                case CLEAN_MODE:
                case WHITE_MODE:
                case MASSAGE_MODE:
                case SENSITIVE_MODE:
                case CUSTOM_MODE:
                case POLISH_MODE:
                    workData.setFreqLevel(b[6]);
                    workData.setDutyLevel(b[7]);
                    break;
                case PRESET_MODE:
                    workData.setPresetId(b[6]);
                    break;
                default:
                    break;
            }
            workData.setMode(b[5]);
            workData.setDuration(b[8]);
            workData.setStartTime(getDeviceTime(Arrays.copyOfRange(b, 9, 13)));
            workData.setWorkTime(ParseData.getData(13, 14, b));
            workData.setOverPowerCount(ParseData.getData(b[15]));
            workData.setOverPowerTime(ParseData.getData(16, 17, b));
            workData.setLeftBrushTime(ParseData.getData(18, 19, b));
            // Work data skips index 20 between the left and right brush times.
            workData.setRightBrushTime(ParseData.getData(21, 22, b));
            sparseArray.put(WORK_DATA, workData);
        }
    }

    /**
     * 历史数据接收的数组于数组之间的数据合并的辅助参数
     */
    private static byte index1 = -1;
    /**
     * 历史数据接收的数组于数组之间的数据合并的辅助参数
     */
    private static byte index2 = -1;
    /**
     * 历史数据接收的数组于数组之间的数据合并的辅助参数
     */
    private static byte[] mByte = null;
    /**
     * 历史数据接收的数组拼接的标识索引
     */
    private static final int HISTORY_INDEX = 3;
    /**
     * 工作数据接收的数组拼接的标识索引
     */
    private static final int WORK_DATA_INDEX = 3;

    /**
     * 合并历史和工作状态数据包
     *
     * @param b     数据包
     * @param index 不同命令的计数标识索引
     * @return byte[] 完整结果
     */
    private static byte[] getConcatBytes(byte[] b, int index) {
        // Both fragment parsers share one pending buffer, mByte. It is cleared after a join, and
        // a packet that does not join takes its place, so the first half of a record whose
        // follow-up was lost is not joined to the next record's follow-up.
        index1 = b[index];
        if (index2 == -1) {
            index2 = index1;
        }
        if (mByte != null) {
            // A follow-up packet carries its sequence number in byte 0, and the opening packet
            // keeps its own at the given index. A gap of exactly one means the two belong
            // together. For example, index 3 holding 0x00 pairs with a follow-up starting 0x01,
            // and index 3 holding 0x10 pairs with one starting 0x11.
            if (b[0] - mByte[index] == 1) {
                // After a join, the caller gets the combined array. Until then it gets the single
                // packet, which the history and work parsers drop because it is 20 bytes or
                // shorter.
                byte[] result = ParseData.concat(mByte, b);
                resetParam();
                return result;
            }
        }
        mByte = b;
        return b;
    }

    /**
     * 重置合并历史命令的辅助参数
     */
    private static void resetParam() {
        index1 = -1;
        index2 = -1;
        mByte = null;
    }

    /**
     * get version
     *
     * @param b     data byte[]
     * @param start start index
     * @param end   end index
     * @return version
     */
    public static String getVersion(byte[] b, int start, int end) {
        // The date and version take three bytes starting at start, so end - start must be at least
        // 3.
        if (b.length >= end) {
            StringBuilder stringBuilder = new StringBuilder();
            byte[] versionByte = ParseData.subBytes(b, start, end);
            String date = ParseData.addZero(ParseData.binaryToHex(versionByte[0]));
            // The high hex digit of the first byte is the year offset from 2015, and the low digit
            // is the month. For example, 0x3B gives 2018 and 11.
            String year = String.valueOf(Integer.parseInt(date.substring(0, 1), 16) + 2015);
            stringBuilder.append(year);
            String month = String.valueOf(Integer.parseInt(date.substring(1, date.length()),
                    16));
            stringBuilder.append(ParseData.addZero(month));
            String day = String.valueOf(ParseData.binaryToDecimal(versionByte[1]));
            stringBuilder.append(ParseData.addZero(day));
            stringBuilder.append("_V");
            // The third byte is the version times ten, so 12 gives V1.2.
            double version = ParseData.getData(versionByte[2]) / 10.0;
            stringBuilder.append(version);
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * 获取广播中的MAC地址
     *
     * @param b device broadcast byte[]
     * @return device mac
     */
    public static String getBroadAddress(byte[] b) {
        if (b.length >= 6) {
            // The last six broadcast bytes are written out in reverse order as a colon-separated
            // hex address.
            byte[] addressByteArr = ParseData.subBytes(b, b.length - 6, b.length);
            StringBuffer sBuffer = new StringBuffer();
            for (int i = addressByteArr.length - 1; i >= 0; i--) {
                sBuffer.append(ParseData.addZero(ParseData.binaryToHex(addressByteArr[i])));
                if (i > 0) {
                    sBuffer.append(":");
                }
            }
            return sBuffer.toString();
        }
        return null;
    }

    /**
     * 获取广播数据中的类型和厂商号
     *
     * @param b     device broadcast byte[]
     * @param start 开始坐标
     * @param end   结束坐标
     * @return 厂商号_设备类型
     */
    public static String getManufacturerInfo(byte[] b, int start, int end) {
        // A buffer too short to hold the range returns an empty string.
        if (b.length >= end) {
            byte[] manufacturerByte = ParseData.subBytes(b, start, end);
            int did = ParseData.byte2int(0, manufacturerByte.length - 1, manufacturerByte);
            // The did packs 10 manufacturer bits above 6 model bits. For example, 0x0105 splits
            // into manufacturer 4 and model 5.
            int manufacturerId = (did & 0xFFC0) >> 6;
            int modelId = did & 0x003F;
            return manufacturerId + "_" + modelId;
        }
        return "";
    }

    /**
     * 计算Did
     *
     * @param manufacturerId 厂商号
     * @param modelId        设备类型
     * @return did
     */
    public static int getDid(int manufacturerId, int modelId) {
        byte[] didArr = new byte[2];
        didArr[0] = (byte) (manufacturerId >> 2);
        // This is the inverse of the split in getManufacturerInfo. The manufacturer's top 8 bits
        // go in the high byte. Its low 2 bits are shifted into bits 6 and 7 of the low byte, and
        // the model fills the bottom 6 bits. For example, manufacturer 4 and model 5 give 0x01 and
        // 0x05.
        didArr[1] = (byte) ((manufacturerId << 6) + (modelId & 0x003F));
        L.i(TAG, "DID:" + ParseData.arr2Str(didArr));
        return ParseData.byte2int(0, didArr.length - 1, didArr);
    }
}
