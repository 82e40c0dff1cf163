/*
 * Drives each job of the library end to end under Robolectric: ExampleHost builds ExampleActivity
 * and runs the real ToothbrushService, FakeToothbrush answers over the shadowed Bluetooth adapter,
 * and the assertions read what the activity recorded in received. setUp makes a new host and brush
 * for every test, and tearDown always calls host.finish. Most tests call connect first, send
 * commands through activity.binder and call host.settle before asserting; settle runs the main
 * looper until no service start or binding is left. Tests that need time to pass move the looper
 * clock with idleFor.
 */
package zalvotia.net.cn.toothbrushlibrary.bleprofile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.BrushDevice;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;
import zalvotia.net.cn.toothbrushlibrary.example.ExampleActivity;
import zalvotia.net.cn.toothbrushlibrary.example.ExampleHost;
import zalvotia.net.cn.toothbrushlibrary.stubs.FakeToothbrush;
import zalvotia.net.cn.toothbrushlibrary.toothbrush.ToothbrushManager;
import zalvotia.net.cn.toothbrushlibrary.toothbrush.ToothbrushService;
import zalvotia.net.cn.toothbrushlibrary.utils.ToothbrushBleConfig;

/**
 * Every connected job through the example activity, the real service and manager, and the
 * toothbrush stand-in, as ExampleHost joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ToothbrushJobsTest {
    /**
     * Has to match the address FakeToothbrush is built with, since getDevice and getDeviceAddress
     * are checked against it.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private ExampleHost host;
    private FakeToothbrush brush;
    private ExampleActivity activity;
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; the firmware tests write
     * their image files here.
     */
    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Before
    public void setUp() {
        host = new ExampleHost();
        brush = new FakeToothbrush(ADDRESS, "Toothbrush");
    }

    @After
    public void tearDown() {
        // finish settles first, then destroys the activity and the service, so neither a scan nor
        // a binding carries into the next test.
        host.finish();
    }

    /**
     * The activity has to exist, and so be scanning, before the brush advertises; settle then lets
     * the connection, the binding and the queries sent on STATE_INDICATION_SUCCESS finish.
     */
    private void connect() {
        activity = host.start();
        brush.advertise();
        host.settle();
    }

    private List<Object> received(String callback) {
        // An empty list stands for a callback never received, so size and isEmpty checks need no
        // null test.
        return activity.received.getOrDefault(callback, Collections.emptyList());
    }

    private Object last(String callback) {
        List<Object> values = received(callback);
        // Gives null when the callback never came, which fails assertEquals against a real value
        // instead of throwing.
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /**
     * Arguments in the order mode, presetId, freqLevel, dutyLevel, duration, each cast to byte, so
     * a value above 127 would wrap.
     */
    private static WorkState workParam(int mode, int presetId, int freqLevel, int dutyLevel, int duration) {
        WorkState workState = new WorkState();
        workState.setMode((byte) mode);
        workState.setPresetId((byte) presetId);
        workState.setFreqLevel((byte) freqLevel);
        workState.setDutyLevel((byte) dutyLevel);
        workState.setDuration((byte) duration);
        return workState;
    }

    @Test
    public void scanFindsTheBrush() {
        activity = host.start();
        // onCreate has already started the scan, so it runs before any advertisement.
        assertTrue(activity.isScanning());
        brush.advertise();

        // Read right after advertise, without settle: the scan result has already reached
        // getDevice without the looper running.
        BrushDevice device = (BrushDevice) received("getDevice").get(0);
        assertEquals(ADDRESS, device.getAddress());
        assertEquals("Toothbrush", device.getName());
        assertEquals(-60, device.getRssi());
        // The ids come through as decimal text.
        assertEquals("4", device.getManufacturerId());
        assertEquals("5", device.getModelId());
        assertFalse("connecting stops the scan", activity.isScanning());
    }

    @Test
    public void scanSkipsOtherAdvertisements() {
        activity = host.start();
        // Feeding the single registered LeScanCallback by hand lets the test pass altered
        // advertisements that advertise would not send.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        byte[] withoutSuota = brush.advertisement();
        // Each copy changes one byte of the brush's advertisement; neither altered copy may be
        // reported through getDevice.
        withoutSuota[7] = 0x0a;
        scan.onLeScan(brush.device, -60, withoutSuota);
        byte[] otherCompany = brush.advertisement();
        otherCompany[12] = 0x0f;
        scan.onLeScan(brush.device, -60, otherCompany);
        assertTrue(received("getDevice").isEmpty());

        activity.stopScan();
        assertFalse(activity.isScanning());
        // stopScan has to both clear isScanning and unregister the callback from the adapter.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void destroyingTheActivityStopsItsScan() {
        activity = host.start();
        ActivityController<ExampleActivity> other = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Each activity registers its own scan callback, so two activities give two.
        assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        other.pause().stop().destroy();
        // Destroying the second activity removes only its callback; the first activity's scan
        // keeps running.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void scanWithBluetoothOffAsksToEnableIt() {
        // Bluetooth is switched off before the activity exists, so the scan from onCreate has to
        // ask for it instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity = host.start();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request goes out through startActivityForResult with the enable action and
        // REQUEST_ENABLE_BT, and no scan starts.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(BleProfileServiceReadyActivity.REQUEST_ENABLE_BT, request.requestCode);
        assertFalse(activity.isScanning());
    }

    @Test
    public void connectReportsStatesAndVersion() {
        connect();

        // One binding for the whole connection.
        assertEquals(1, received("onServiceBinded").size());
        // The expected order: services discovered, then notifications on, with connected coming
        // last.
        assertEquals(Arrays.asList(BleProfileService.STATE_SERVICES_DISCOVERED, BleProfileService.STATE_INDICATION_SUCCESS,
                BleProfileService.STATE_CONNECTED), received("onStateChanged"));
        // The default version reply of FakeToothbrush, which this test pairs with cmdType 1.
        assertEquals("20170629_V1.3", last("getVersion"));
        assertEquals(1, ToothbrushManager.getToothbrushManager().getCmdType());
        assertTrue(activity.isDeviceConnected());
        assertEquals(ADDRESS, activity.binder.getDeviceAddress());
    }

    @Test
    public void nineByteVersionSetsCmdTypeAndItsModeMapping() {
        // A nine-byte version reply in place of the default; the test expects it read as the text
        // below and cmdType 2.
        brush.version = new byte[]{0x39, 18, 16, 'B', 'Y', '0', '2', 'H', '4'};
        connect();
        assertEquals("BY02H4S1.6_20180918", last("getVersion"));
        assertEquals(2, ToothbrushManager.getToothbrushManager().getCmdType());

        // Mode 4 is sent and mode 3 read back, so the mode numbers exchanged with the brush depend
        // on cmdType.
        activity.binder.setWorkParam(workParam(4, 0, 2, 2, 4));
        activity.binder.queryWorkState();
        host.settle();
        assertEquals(3, ((WorkState) last("getWorkState")).getMode());
    }

    @Test
    public void disconnectUnbinds() {
        connect();
        // A disconnect from the app ends both the link and the service binding.
        activity.binder.disconnect();
        host.settle();

        assertEquals(BleProfileService.STATE_DISCONNECTED, last("onStateChanged"));
        assertEquals(1, received("onServiceUnbinded").size());
        assertFalse(activity.isDeviceConnected());
        // The static toothbrushBinder of the base activity is cleared too, not just the example's
        // own field.
        assertNull(BleProfileServiceReadyActivity.toothbrushBinder);
    }

    @Test
    public void brushDisconnectRequestIsAcknowledgedThenDisconnectedAfter500Ms() {
        connect();
        // The brush asks to disconnect; the app's last command has to carry
        // APP_RECEIVED_DISCONNECT as its third byte while the link stays up.
        brush.switchOff();
        host.settle();
        assertEquals(ToothbrushBleConfig.APP_RECEIVED_DISCONNECT, brush.commands.get(brush.commands.size() - 1)[2]);
        assertTrue(activity.isDeviceConnected());

        // Moving the main looper clock on by 500 ms runs the delayed disconnect; without it the
        // device stays connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.settle();
        assertEquals(BleProfileService.STATE_DISCONNECTED, last("onStateChanged"));
        assertFalse(activity.isDeviceConnected());
    }

    @Test
    public void gattErrorIsReportedThenDisconnects() {
        connect();
        // A connection change with status 133 to the disconnected state; the expected error text
        // carries the status in parentheses, the form ExampleActivity.onError builds.
        shadowOf(brush.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        host.settle();

        assertEquals("Error on connection state change (133)", last("onError"));
        assertEquals(BleProfileService.STATE_DISCONNECTED, last("onStateChanged"));
        assertFalse(activity.isDeviceConnected());
    }

    @Test
    public void bluetoothTurningOffDropsTheLinkAndStopsTheScan() {
        connect();
        // The scan is restarted while connected so the test can check that Bluetooth turning off
        // stops it too.
        activity.startScan();
        // Only STATE_TURNING_OFF is broadcast; the link has to drop on that alone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        host.settle();

        assertEquals(BleProfileService.STATE_DISCONNECTED, last("onStateChanged"));
        assertFalse(activity.isDeviceConnected());
        assertFalse(activity.isScanning());
    }

    @Test
    public void workStateIsRemappedByCmdType() {
        connect();
        // The work state queried during connect reports 0, the value the brushing test sees after
        // stopping.
        assertEquals(0, ((WorkState) last("getWorkState")).getWorkState());

        // Preset 3 sent in PRESET_MODE; under cmdType 1 it reads back as mode 9, with preset and
        // duration unchanged.
        activity.binder.setWorkParam(workParam(ToothbrushBleConfig.PRESET_MODE, 3, 0, 0, 4));
        activity.binder.queryWorkState();
        host.settle();
        WorkState workState = (WorkState) last("getWorkState");
        assertEquals("preset 3 is mode 9 for cmdType 1", 9, workState.getMode());
        assertEquals(3, workState.getPresetId());
        assertEquals(4, workState.getDuration());
    }

    @Test
    public void batteryState() {
        // Set before connect because the battery is queried while connecting.
        brush.millivolts = 3700;
        brush.charging = true;
        connect();

        BatteryState battery = (BatteryState) last("getBatteryState");
        // 3700 mV comes back as 3.7, compared with a tolerance since it is a double.
        assertEquals(3.7, battery.getBattery(), 1e-9);
        assertEquals(1, battery.getChargerState());
        // Charging reads as charger state 1; battery state 1 and a maximum of 500 are the expected
        // values for this reading.
        assertEquals(1, battery.getBatteryState());
        assertEquals(500, battery.getMaxElectricity());
    }

    @Test
    public void setWorkParamIsSentAndOutOfRangeValuesThrowBeforeSending() {
        connect();
        activity.binder.setWorkParam(workParam(ToothbrushBleConfig.WHITE_MODE, 0, 3, 2, 6));
        activity.binder.queryWorkState();
        host.settle();
        // Acknowledged with FakeToothbrush.OK under the STATE_SET_PARAM key, cast to byte because
        // getResultState records a byte.
        assertEquals((byte) FakeToothbrush.OK, last("getResultState " + ToothbrushService.STATE_SET_PARAM));
        WorkState workState = (WorkState) last("getWorkState");
        assertEquals(ToothbrushBleConfig.WHITE_MODE, workState.getMode());
        assertEquals(3, workState.getFreqLevel());
        assertEquals(2, workState.getDutyLevel());
        assertEquals(6, workState.getDuration());

        // Count of commands so far; each rejected parameter set has to throw before anything is
        // written, so the count is unchanged even after settle.
        int sent = brush.commands.size();
        // Each set breaks one value: frequency 9, duty 9, duration 0x1a, preset 6 in PRESET_MODE,
        // and CUSTOM_MODE with either frequency or duty at 0.
        List<WorkState> outOfRange = Arrays.asList(workParam(1, 0, 9, 0, 4), workParam(1, 0, 0, 9, 4),
                workParam(1, 0, 0, 0, 0x1a), workParam(ToothbrushBleConfig.PRESET_MODE, 6, 0, 0, 4),
                workParam(ToothbrushBleConfig.CUSTOM_MODE, 0, 0, 1, 4), workParam(ToothbrushBleConfig.CUSTOM_MODE, 0, 1, 0, 4));
        for (WorkState param : outOfRange) {
            assertThrows(UnsupportedOperationException.class, () -> activity.binder.setWorkParam(param));
        }
        host.settle();
        assertEquals(sent, brush.commands.size());
    }

    @Test
    public void startAndStopBrushingReportsTheSession() {
        connect();
        // The first changeWorkState starts brushing and the second stops it.
        activity.binder.changeWorkState();
        activity.binder.queryWorkState();
        host.settle();
        WorkState working = (WorkState) last("getWorkState");
        assertEquals(1, working.getWorkState());
        // Right after starting, the work node reads 100.
        assertEquals(100, working.getWorkNode());

        // Ninety seconds of looper time make up the session length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        activity.binder.changeWorkState();
        activity.binder.queryWorkState();
        host.settle();
        assertEquals(0, ((WorkState) last("getWorkState")).getWorkState());
        WorkData session = (WorkData) last("getWorkData");
        // The 90 seconds split evenly, 45 left and 45 right; mode 1 and duration 4 come with the
        // session though no parameters were set in this test.
        assertEquals(90, session.getWorkTime());
        assertEquals(45, session.getLeftBrushTime());
        assertEquals(45, session.getRightBrushTime());
        assertEquals(1, session.getMode());
        assertEquals(4, session.getDuration());
    }

    @Test
    public void serialNumberIsSetAndQueriedAndNonHexThrows() {
        connect();
        // Mixed-case hex is accepted.
        activity.binder.setDeviceSN("1a2B3c");
        activity.binder.queryDeviceSN();
        host.settle();
        assertEquals((byte) FakeToothbrush.OK, last("getResultState " + ToothbrushService.STATE_SET_ID));
        // Read back padded to eight upper-case digits: "1a2B3c" comes back as "001A2B3C".
        assertEquals("001A2B3C", last("onResultChange " + ToothbrushService.RESULT_TYPE_SN));

        int sent = brush.commands.size();
        // G is not a hex digit, so the call throws and no command is sent.
        assertThrows(IllegalArgumentException.class, () -> activity.binder.setDeviceSN("12G4"));
        assertEquals(sent, brush.commands.size());
    }

    @Test
    public void clockIsSetAndQueried() throws Exception {
        connect();
        activity.binder.setTime();
        activity.binder.queryTime();
        host.settle();
        assertEquals((byte) FakeToothbrush.OK, last("getResultState " + ToothbrushService.STATE_SET_TIME));
        String time = (String) last("onResultChange " + ToothbrushService.RESULT_TYPE_TIME);
        // Parsed in the default time zone with the pattern ParseData.getTime writes, and allowed 5
        // seconds of drift.
        long brushTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        assertTrue(time, Math.abs(brushTime - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void historyIsCountedListedCancelledAndDeleted() {
        connect();
        // Two sessions of 120 and 45 seconds are recorded on the brush directly, without going
        // through the app.
        brush.startBrushing();
        brush.finishBrushing(120);
        brush.startBrushing();
        brush.finishBrushing(45);
        activity.binder.operateHistory(ToothbrushBleConfig.QUERY_HISTORY);
        host.settle();
        // Both records are listed in order, with ids 1 and 2.
        assertEquals(2, last("getHistoryCount"));
        List<Object> records = received("getHistoryData");
        assertEquals(2, records.size());
        assertEquals(1, ((HistoryData) records.get(0)).getId());
        assertEquals(120, ((HistoryData) records.get(0)).getWorkData().getWorkTime());
        assertEquals(2, ((HistoryData) records.get(1)).getId());
        // The 45-second record reports 23 seconds on the right side.
        assertEquals(23, ((HistoryData) records.get(1)).getWorkData().getRightBrushTime());

        // Cancel, delete and a fresh query go out in one batch and are settled together.
        activity.binder.operateHistory(ToothbrushBleConfig.CANCEL_HISTORY);
        activity.binder.operateHistory(ToothbrushBleConfig.DELETE_HISTORY);
        activity.binder.operateHistory(ToothbrushBleConfig.QUERY_HISTORY);
        host.settle();
        assertEquals((byte) FakeToothbrush.OK, last("getResultState " + ToothbrushService.STATE_CANCEL_HISTORY));
        assertEquals((byte) FakeToothbrush.OK, last("getResultState " + ToothbrushService.STATE_DELETE_HISTORY));
        // After the delete the count is 0 and no more records arrive, so the list still holds only
        // the two from before.
        assertEquals(0, last("getHistoryCount"));
        assertEquals(2, received("getHistoryData").size());
    }

    @Test
    public void firmwareUpdateRunsToSuccessThenRebootDisconnects() throws Exception {
        // three full 240-byte blocks and a short last one, the check byte included
        byte[] image = new byte[3 * 240 + 99];
        // Seeded, so every run writes the same image.
        new Random(7).nextBytes(image);
        File file = temporaryFolder.newFile("firmware.img");
        Files.write(file.toPath(), image);
        connect();
        activity.binder.startUpdate(file.getPath());
        host.settle();

        // Progress may repeat a value but never goes down.
        List<Object> progress = received("onProgressChange");
        for (int i = 1; i < progress.size(); i++) {
            assertTrue((Float) progress.get(i - 1) <= (Float) progress.get(i));
        }
        // The first report is 25 and the last is 100.
        assertEquals(25f, progress.get(0));
        assertEquals(100f, last("onProgressChange"));
        assertEquals(1, received("onOtaSuccess").size());
        // The brush ends up holding exactly the image bytes.
        assertArrayEquals(image, brush.firmware);
        // A successful update reports nothing under RESULT_TYPE_OTA; in these tests that key
        // carries only refusals.
        assertTrue(received("onResultChange " + ToothbrushService.RESULT_TYPE_OTA).isEmpty());

        // with the check byte, exactly three full blocks: the last one is announced as 240 bytes
        image = Arrays.copyOf(image, 3 * 240 - 1);
        Files.write(file.toPath(), image);
        // The same path is reused for the second image on the same connection; a second
        // onOtaSuccess confirms the new run.
        activity.binder.startUpdate(file.getPath());
        host.settle();
        assertEquals(2, received("onOtaSuccess").size());
        assertArrayEquals(image, brush.firmware);

        // Rebooting the brush ends the connection.
        activity.binder.reboot();
        host.settle();
        assertEquals(BleProfileService.STATE_DISCONNECTED, last("onStateChanged"));
    }

    @Test
    public void firmwareUpdateIsRefusedWhileBrushingOrOnLowBattery() throws Exception {
        File file = temporaryFolder.newFile("firmware.img");
        // 500 zero bytes; the content doesn't matter since both attempts are refused.
        Files.write(file.toPath(), new byte[500]);
        connect();
        // Brushing has started on the brush, so the update is refused with the work message.
        brush.startBrushing();
        activity.binder.startUpdate(file.getPath());
        host.settle();
        assertEquals("Work can't upgrade.", last("onResultChange " + ToothbrushService.RESULT_TYPE_OTA));

        brush.finishBrushing(10);
        // Brushing ends and the voltage drops to 3400 mV, so the same update is refused for low
        // power.
        brush.millivolts = 3400;
        activity.binder.startUpdate(file.getPath());
        host.settle();
        assertEquals("Low power can't upgrade.", last("onResultChange " + ToothbrushService.RESULT_TYPE_OTA));
        // Neither refusal added to suotaWrites or reported progress.
        assertEquals(0, brush.suotaWrites);
        assertTrue(received("onProgressChange").isEmpty());
    }

    @Test
    public void pairingReportsTheAuthState() {
        connect();
        // The key passed to requestPair.
        activity.binder.requestPair(1234567890123L);
        host.settle();
        assertEquals((byte) 1, last("getAuthState"));
        byte[] request = brush.commands.get(brush.commands.size() - 1);
        // Bytes 4 to 11 of the last command, read big-endian by ByteBuffer, have to equal the key.
        assertEquals(1234567890123L, ByteBuffer.wrap(request, 4, 8).getLong());
    }

    @Test
    public void gearsMoveCustomModeToTheEndOfTheSecondMenu() {
        connect();
        activity.binder.queryGear();
        host.settle();
        // Two menus of gear numbers; the expected values put 4, 5 and 6 in the second menu.
        Byte[][] gears = (Byte[][]) last("getGears");
        assertArrayEquals(new Byte[]{1, 2, 3}, gears[0]);
        assertArrayEquals(new Byte[]{4, 5, 6}, gears[1]);
    }

    @Test
    public void didIsSet() {
        connect();
        // getDid(7, 9) builds the value sent, and the brush has to store the same value.
        activity.binder.setDid(ToothbrushBleConfig.getDid(7, 9));
        host.settle();
        // Key 16 is the result type this test reads for the did command.
        assertEquals((byte) FakeToothbrush.OK, last("getResultState 16"));
        assertEquals(ToothbrushBleConfig.getDid(7, 9), brush.did);
    }

    @Test
    public void nameIsSetAndLongNamesThrow() {
        connect();
        activity.binder.setName("Brushy");
        host.settle();
        // The name is acknowledged under key 17 and applied to the device's name.
        assertEquals((byte) FakeToothbrush.OK, last("getResultState 17"));
        assertEquals("Brushy", brush.device.getName());

        int sent = brush.commands.size();
        // "Seventeen bytes!!" is 17 ASCII bytes; the call throws and sends nothing, while the
        // six-byte "Brushy" went through.
        assertThrows(UnsupportedOperationException.class, () -> activity.binder.setName("Seventeen bytes!!"));
        assertEquals(sent, brush.commands.size());
    }

    @Test
    public void unknownReplyIsReportedAsHexText() {
        connect();
        // Sends command type 0x20 straight through the manager with no payload, bypassing the
        // binder.
        ToothbrushManager.getToothbrushManager().sendCMD((byte) 0x20, null);
        host.settle();
        // The unrecognised reply comes back as spaced upper-case hex, the same form
        // ParseData.arr2Str produces.
        assertEquals("AC 00 FF 01 20 00 00 00 00 00 00 00 20 FF", last("onResultChange " + ToothbrushService.RESULT_TYPE_UNKNOWN));
    }
}
