/*
 * Events that ToothbrushManager raises toward the app: decoded device data, version and
 * authorisation results, OTA progress, and numbered status or error results. ToothbrushManager
 * calls most of them without null checks.
 */
package zalvotia.net.cn.toothbrushlibrary.toothbrush;

import zalvotia.net.cn.toothbrushlibrary.bleprofile.BleManagerCallbacks;
import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;

public interface ToothbrushManagerCallbacks extends BleManagerCallbacks {

    void getWorkState(WorkState workState);

    void getBatteryState(BatteryState batteryState);

    void getHistoryCount(int count);

    void getHistoryData(HistoryData data);

    void getWorkData(WorkData workData);

    void onOtaSuccess();

    void onOtaProgress(float progress);

    void getResultState(int state, byte result);

    /**
     * State 2 carries write and version-read failures, 3 an image-send failure, and 0 and 1
     * strings decoded from device data.
     */
    void getResultStr(int state, String result);

    void getAuthState(byte auth);

    void getVersion(String s);

    void getGears(GearBean gears);
}
