/*
 * An Android service that exposes toothbrush commands through a bound binder and turns the
 * manager's callbacks into broadcasts. Clients bind and call ToothbrushBinder methods, which hand
 * each request to the ToothbrushManager as a command code plus an optional WorkState payload. The
 * manager reference is assigned only in initializeManager, and every binder method dereferences
 * it. Results come back through the ToothbrushManagerCallbacks methods. Each one packs its value
 * into an Intent under one of the ACTION_/EXTRA_ string pairs and sends it with sendBroadcast, so
 * clients must register receivers for those actions.
 */
package zalvotia.net.cn.toothbrushlibrary.toothbrush;

import zalvotia.net.cn.toothbrushlibrary.bleprofile.BleManager;
import zalvotia.net.cn.toothbrushlibrary.bleprofile.BleProfileService;
import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;
import zalvotia.net.cn.toothbrushlibrary.utils.ToothbrushBleConfig;

import android.content.Intent;
import android.os.IBinder;

public class ToothbrushService extends BleProfileService implements ToothbrushManagerCallbacks {

    /**
     * The one binder instance handed out by getBinder; its methods act on this service's mManager.
     */
    private final LocalBinder mBinder = new ToothbrushBinder();
    /**
     * Assigned only in initializeManager and null before that, so a binder command issued earlier
     * throws NullPointerException.
     */
    private ToothbrushManager mManager;
    /**
     * Set to true by onBind and onRebind and to false by onUnbind; being public, it can also be
     * written from outside.
     */
    public boolean mBinded;

    /**
     * Int type codes. getResultStr copies whatever type the manager passes into EXTRA_RESULT_TYPE,
     * without checking it against these.
     */
    public final static int RESULT_TYPE_SN = 0;
    public final static int RESULT_TYPE_TIME = 1;
    public final static int RESULT_TYPE_UNKNOWN = 2;
    public final static int RESULT_TYPE_OTA = 3;

    /**
     * Int type codes for state results; getResultState writes its type argument into
     * EXTRA_STATE_TYPE unchanged.
     */
    public final static int STATE_SET_PARAM = 0;
    public final static int STATE_CANCEL_HISTORY = 1;
    public final static int STATE_DELETE_HISTORY = 2;
    public final static int STATE_SET_ID = 3;
    public final static int STATE_SET_TIME = 4;


    /**
     * Action/extra pairs used by the callback methods below. A receiver must read each extra with
     * the getter that matches the type put, e.g. getIntExtra for EXTRA_RESULT_TYPE and
     * getStringExtra for EXTRA_RESULT.
     */
    public final static String ACTION_RESULT_CHANGED =
            "zalvotia.net.cn.AiBrush.RESULT_CHANGED";
    public final static String EXTRA_RESULT_TYPE =
            "zalvotia.net.cn.AiBrush.RESULT_TYPE";
    public final static String EXTRA_RESULT =
            "zalvotia.net.cn.AiBrush.RESULT";

    public final static String ACTION_RESULT_STATE =
            "zalvotia.net.cn.AiBrush.RESULT_STATE";
    public final static String EXTRA_STATE_TYPE =
            "zalvotia.net.cn.AiBrush.STATE_TYPE";
    /**
     * getResultState stores this as a byte, so it must be read with getByteExtra.
     */
    public final static String EXTRA_STATE =
            "zalvotia.net.cn.AiBrush.STATE";

    public final static String ACTION_WORK_STATE_CHANGED =
            "zalvotia.net.cn.AiBrush.WORK_STATE_CHANGED";
    public final static String EXTRA_WORK_STATE =
            "zalvotia.net.cn.AiBrush.WORK_STATE";

    public final static String ACTION_BATTERY_STATE_CHANGED =
            "zalvotia.net.cn.AiBrush.BATTERY_STATE_CHANGED";
    public final static String EXTRA_BATTERY_STATE =
            "zalvotia.net.cn.AiBrush.BATTERY_STATE";

    /**
     * Shared by getHistoryCount and getHistoryData: one broadcast carries only the int
     * EXTRA_HISTORY_COUNT, the other only EXTRA_HISTORY_DATA, so receivers must check which extra
     * is present.
     */
    public final static String ACTION_HISTORY_DATA_CHANGED =
            "zalvotia.net.cn.AiBrush.HISTORY_DATA_CHANGED";
    public final static String EXTRA_HISTORY_COUNT =
            "zalvotia.net.cn.AiBrush.HISTORY_COUNT";
    public final static String EXTRA_HISTORY_DATA =
            "zalvotia.net.cn.AiBrush.HISTORY_DATA";

    public final static String ACTION_WORK_DATA_CHANGED =
            "zalvotia.net.cn.AiBrush.WORK_DATA_CHANGED";
    public final static String EXTRA_WORK_DATA =
            "zalvotia.net.cn.AiBrush.WORK_DATA";

    /**
     * Shared by onOtaSuccess and onOtaProgress: a success broadcast holds the boolean
     * EXTRA_OTA_SUCCESS and a progress broadcast holds the float EXTRA_OTA_PROGRESS.
     */
    public final static String ACTION_OTA_STATE_CHANGED =
            "zalvotia.net.cn.AiBrush.OTA_STATE_CHANGED";
    public final static String EXTRA_OTA_SUCCESS =
            "zalvotia.net.cn.AiBrush.OTA_SUCCESS";
    public final static String EXTRA_OTA_PROGRESS =
            "zalvotia.net.cn.AiBrush.OTA_PROGRESS";

    public final static String ACTION_AUTH_STATE_CHANGED =
            "zalvotia.net.cn.AiBrush.AUTH_STATE_CHANGED";
    public final static String EXTRA_AUTH_STATE =
            "zalvotia.net.cn.AiBrush.AUTH_STATE";

    public final static String ACTION_VERSION_CHANGED =
            "zalvotia.net.cn.AiBrush.VERSION_CHANGED";
    public final static String EXTRA_VERSION =
            "zalvotia.net.cn.AiBrush.EXTRA_VERSION";

    public final static String ACTION_GEAR_CHANGED =
            "zalvotia.net.cn.AiBrush.GEAR_CHANGED";
    public final static String EXTRA_GEAR =
            "zalvotia.net.cn.AiBrush.EXTRA_GEAR";

    /**
     * The client-facing API. Each method passes its request straight to mManager and returns
     * nothing; outcomes arrive later as broadcasts from the enclosing service's callback methods.
     */
    public class ToothbrushBinder extends LocalBinder {

        public ToothbrushService getService() {
            return ToothbrushService.this;
        }

        /**
         * Query commands pass null as the payload.
         */
        public void queryWorkState() {
            mManager.sendCMD(ToothbrushBleConfig.QUERY_WORK_STATE, null);
        }

        public void queryBatteryState() {
            mManager.sendCMD(ToothbrushBleConfig.QUERY_BATTERY_STATE, null);
        }


        public void setWorkParam(WorkState workState) {
            mManager.sendCMD(ToothbrushBleConfig.SET_WORK_PARAM, workState);
        }

        /**
         * 切换mode
         */
        public void changeWorkState() {
            mManager.sendCMD(ToothbrushBleConfig.CHANGE_WORK_STATE, null);
        }


        /**
         * The serial travels in a fresh WorkState. queryDeviceSN sends the same OPERATE_DEVICE_SN
         * code with null, so the two calls differ only in their payload.
         */
        public void setDeviceSN(String snStr) {
            WorkState workState = new WorkState();
            workState.setDeviceSN(snStr);
            mManager.sendCMD(ToothbrushBleConfig.OPERATE_DEVICE_SN, workState);
        }

        public void queryDeviceSN() {
            mManager.sendCMD(ToothbrushBleConfig.OPERATE_DEVICE_SN, null);
        }

        /**
         * Only the set-time flag is set on the WorkState; no time value is supplied here.
         * queryTime sends the same OPERATE_TIME code with null.
         */
        public void setTime() {
            WorkState workState = new WorkState();
            workState.setSetTime(true);
            mManager.sendCMD(ToothbrushBleConfig.OPERATE_TIME, workState);
        }

        public void queryTime() {
            mManager.sendCMD(ToothbrushBleConfig.OPERATE_TIME, null);
        }

        /**
         * The operate byte is passed through unchecked inside a WorkState under OPERATE_HISTORY.
         */
        public void operateHistory(byte operate) {
            WorkState workState = new WorkState();
            workState.setOperateHistoryCmd(operate);
            mManager.sendCMD(ToothbrushBleConfig.OPERATE_HISTORY, workState);
        }

        public void startUpdate(String updatePath) {
            mManager.update(updatePath);
        }

        public void reboot() {
            mManager.reboot();
        }

        /**
         * Uses the sendCMD overload that takes a long instead of a command code and payload.
         */
        public void requestPair(long time) {
            mManager.sendCMD(time);
        }

        public void queryGear() {
            mManager.sendCMD(ToothbrushBleConfig.QUERY_GEAR, null);
        }

        public void setDid(int did) {
            mManager.setDid(did);
        }

        public void setName(String name) {
            mManager.setName(name);
        }


    }


    /**
     * Returns the same ToothbrushBinder instance every time.
     */
    @Override
    protected LocalBinder getBinder() {
        return mBinder;
    }

    /**
     * Keeps the manager in mManager as well as returning it, because the binder methods call it
     * directly.
     */
    @Override
    protected BleManager<ToothbrushManagerCallbacks> initializeManager() {
        mManager = ToothbrushManager.getToothbrushManager();
        return mManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Records the bind, then defers to the base class for the returned IBinder.
        mBinded = true;
        return super.onBind(intent);
    }

    @Override
    public void onRebind(final Intent intent) {
        // A rebind counts as bound again.
        mBinded = true;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        mBinded = false;
        return super.onUnbind(intent);
    }

    @Override
    public void getResultState(int type, byte state) {
        // The state goes in as a byte extra, next to its int type.
        final Intent broadcast = new Intent(ACTION_RESULT_STATE);
        broadcast.putExtra(EXTRA_STATE_TYPE, type);
        broadcast.putExtra(EXTRA_STATE, state);
        sendBroadcast(broadcast);

    }

    @Override
    public void getWorkState(WorkState workState) {
        final Intent broadcast = new Intent(ACTION_WORK_STATE_CHANGED);
        // This putExtra call only compiles because WorkState is Parcelable or Serializable; the
        // same holds for BatteryState, HistoryData, WorkData and GearBean below.
        broadcast.putExtra(EXTRA_WORK_STATE, workState);
        sendBroadcast(broadcast);

    }

    @Override
    public void getBatteryState(BatteryState batteryState) {
        final Intent broadcast = new Intent(ACTION_BATTERY_STATE_CHANGED);
        broadcast.putExtra(EXTRA_BATTERY_STATE, batteryState);
        sendBroadcast(broadcast);

    }

    @Override
    public void getHistoryCount(int num) {
        final Intent broadcast = new Intent(ACTION_HISTORY_DATA_CHANGED);
        broadcast.putExtra(EXTRA_HISTORY_COUNT, num);
        sendBroadcast(broadcast);
    }

    @Override
    public void getHistoryData(HistoryData history) {
        // The history record goes out under the same action as the count, but with a different
        // extra.
        final Intent broadcast = new Intent(ACTION_HISTORY_DATA_CHANGED);
        broadcast.putExtra(EXTRA_HISTORY_DATA, history);
        sendBroadcast(broadcast);
    }

    @Override
    public void getWorkData(WorkData data) {
        final Intent broadcast = new Intent(ACTION_WORK_DATA_CHANGED);
        broadcast.putExtra(EXTRA_WORK_DATA, data);
        sendBroadcast(broadcast);

    }

    @Override
    public void onOtaSuccess() {
        Intent broadcast = new Intent(ACTION_OTA_STATE_CHANGED);
        // Success is signalled by a true flag alone; no progress value is sent with it.
        broadcast.putExtra(EXTRA_OTA_SUCCESS, true);
        sendBroadcast(broadcast);
    }

    @Override
    public void onOtaProgress(float progress) {
        // Progress is forwarded as received, with no scaling or range check.
        Intent broadcast = new Intent(ACTION_OTA_STATE_CHANGED);
        broadcast.putExtra(EXTRA_OTA_PROGRESS, progress);
        sendBroadcast(broadcast);
    }

    @Override
    public void getResultStr(int type, String result) {
        // Both the int type and the string result are copied unchanged from the manager.
        final Intent broadcast = new Intent(ACTION_RESULT_CHANGED);
        broadcast.putExtra(EXTRA_RESULT_TYPE, type);
        broadcast.putExtra(EXTRA_RESULT, result);
        sendBroadcast(broadcast);
    }

    @Override
    public void getAuthState(byte state) {
        // The auth state is a byte extra, so it must be read with getByteExtra.
        Intent broadcast = new Intent(ACTION_AUTH_STATE_CHANGED);
        broadcast.putExtra(EXTRA_AUTH_STATE, state);
        sendBroadcast(broadcast);
    }

    @Override
    public void getVersion(String versionStr) {
        // The version string is forwarded as is and may be null if the manager passes null.
        Intent broadcast = new Intent(ACTION_VERSION_CHANGED);
        broadcast.putExtra(EXTRA_VERSION, versionStr);
        sendBroadcast(broadcast);
    }

    @Override
    public void getGears(GearBean gearBean) {
        // The gear object goes out as a single extra under ACTION_GEAR_CHANGED.
        Intent broadcast = new Intent(ACTION_GEAR_CHANGED);
        broadcast.putExtra(EXTRA_GEAR, gearBean);
        sendBroadcast(broadcast);
    }


}
