/*
 * The example app: it scans, connects to the toothbrush it finds and, once notifications are on,
 * asks for the battery and the work state. It prints every callback it receives and keeps them
 * by name in `received`, which is where the tests read what the app got.
 */
package zalvotia.net.cn.toothbrushlibrary.example;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zalvotia.net.cn.toothbrushlibrary.bleprofile.BleProfileService;
import zalvotia.net.cn.toothbrushlibrary.bleprofile.BleProfileServiceReadyActivity;
import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.BrushDevice;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;
import zalvotia.net.cn.toothbrushlibrary.toothbrush.ToothbrushService;

/**
 * Overrides each callback of BleProfileServiceReadyActivity with a call to print, so every event
 * the service delivers lands in received; getDevice, the two binding callbacks and onStateChanged
 * also act on the event.
 */
public class ExampleActivity extends BleProfileServiceReadyActivity {
    /**
     * Keyed by callback name, with the type appended for onResultChange and getResultState, e.g.
     * "getResultState 16"; LinkedHashMap keeps the names in first-arrival order, and each list
     * keeps its values in arrival order.
     */
    public final Map<String, List<Object>> received = new LinkedHashMap<>();
    /**
     * Set by onServiceBinded and set back to null by onServiceUnbinded; the tests send every
     * command through it.
     */
    public ToothbrushService.ToothbrushBinder binder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scanning begins as soon as the activity is created, and getDevice connects to the first
        // device it is given.
        startScan();
    }

    private void print(String callback, Object value) {
        System.out.println(callback + ": " + value);
        // computeIfAbsent makes the list on a callback's first value; null values are added too,
        // so callbacks without data such as onOtaSuccess still count once per call.
        received.computeIfAbsent(callback, key -> new ArrayList<>()).add(value);
    }

    @Override
    protected void getDevice(BrushDevice brushDevice) {
        print("getDevice", brushDevice);
        startConnectService(brushDevice.getAddress());
    }

    @Override
    protected void onServiceBinded(ToothbrushService.ToothbrushBinder binder) {
        this.binder = binder;
        print("onServiceBinded", binder);
    }

    @Override
    protected void onServiceUnbinded() {
        binder = null;
        print("onServiceUnbinded", null);
    }

    @Override
    public void onStateChanged(String address, int state) {
        super.onStateChanged(address, state);
        print("onStateChanged", state);
        // The battery and work-state queries go out only on this state; every other state is just
        // recorded.
        if (state == BleProfileService.STATE_INDICATION_SUCCESS) {
            binder.queryBatteryState();
            binder.queryWorkState();
        }
    }

    @Override
    protected void onError(String message, int errorCode) {
        print("onError", message + " (" + errorCode + ")");
    }

    @Override
    protected void onResultChange(int type, String result) {
        // The type joins the key so each result type gets its own list in received; getResultState
        // does the same.
        print("onResultChange " + type, result);
    }

    @Override
    protected void getResultState(int type, byte state) {
        print("getResultState " + type, state);
    }

    @Override
    protected void getWorkState(WorkState workState) {
        print("getWorkState", workState);
    }

    @Override
    protected void getBatteryState(BatteryState batteryState) {
        print("getBatteryState", batteryState);
    }

    @Override
    protected void getHistoryCount(int count) {
        print("getHistoryCount", count);
    }

    @Override
    protected void getHistoryData(HistoryData historyData) {
        print("getHistoryData", historyData);
    }

    @Override
    protected void getWorkData(WorkData workData) {
        print("getWorkData", workData);
    }

    @Override
    protected void onOtaSuccess() {
        print("onOtaSuccess", null);
    }

    @Override
    protected void onProgressChange(float progress) {
        print("onProgressChange", progress);
    }

    @Override
    protected void getAuthState(byte authState) {
        print("getAuthState", authState);
    }

    @Override
    protected void getVersion(String version) {
        print("getVersion", version);
    }

    @Override
    protected void getGears(GearBean gearBean) {
        // Only the gears array is kept, not the GearBean, so readers of received cast the value to
        // Byte[][].
        print("getGears", gearBean.getGears());
    }
}
