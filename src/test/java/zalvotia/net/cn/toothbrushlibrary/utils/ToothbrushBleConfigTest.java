/*
 * Tests the decoding helpers: battery percentage from voltage, fields read from a BLE
 * advertisement, and whole notification frames passed to ToothbrushBleConfig.handleBleData. The
 * last two tests show that handleBleData keeps state between calls. A record's opening packet
 * gives an empty result, and the matching follow-up packet returns the joined record.
 */
package zalvotia.net.cn.toothbrushlibrary.utils;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;

@RunWith(RobolectricTestRunner.class)
public class ToothbrushBleConfigTest {

    /**
     * Casting keeps only the low 8 bits, so frames can be written as unsigned hex: 0xac becomes
     * the byte -84.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void batteryPercentFollowsTheVoltageBands() {
        assertEquals("77", ElectricityUtils.getPowerPercent(3.85));
        assertEquals("100", ElectricityUtils.getPowerPercent(4.2));
        assertEquals("0", ElectricityUtils.getPowerPercent(0));
        assertEquals("0", ElectricityUtils.getPowerPercent(3.0));
        assertEquals("3.14", ElectricityUtils.keepDecimal(3.14159, 2));
    }

    @Test
    public void broadcastHelpersDecodeTheAdvertisement() {
        byte[] manufacturerData = bytes(0xac, 0x0e, 0, 0, 0, 0x01, 0x05, 0xff, 0xee, 0xdd, 0xcc, 0xbb, 0xaa);
        assertEquals("4_5", ToothbrushBleConfig.getManufacturerInfo(manufacturerData, 5, 7));
        assertEquals("4_5", ToothbrushBleConfig.getManufacturerInfo(bytes(0xac, 0x0e, 0, 0, 0, 0x01, 0x05), 5, 7));
        // The address is the last six bytes read backwards, 0xff..0xaa giving AA:BB:CC:DD:EE:FF.
        // The second manufacturer-info check shows those trailing bytes are not needed for the did
        // fields.
        assertEquals("AA:BB:CC:DD:EE:FF", ToothbrushBleConfig.getBroadAddress(manufacturerData));
        assertEquals("20170629_V1.3", ToothbrushBleConfig.getVersion(bytes(0x26, 29, 13), 0, 3));
        assertEquals(0x0105, ToothbrushBleConfig.getDid(4, 5));
    }

    @Test
    public void batteryReplyIsDecoded() {
        // Frame layout: start flag 0xac, command 0x08, payload, checksum, end flag 0xff. The
        // checksum 0x52 is the low byte of the sum of bytes 2 to 11:
        // 0x08+0x05+1+3+1+0x0f+0x0a+0x32+0x01+0xf4 = 0x152. Voltage 0x0f0a = 3850 mV gives 3.85,
        // and 0x01f4 gives 500.
        SparseArray<Object> result = ToothbrushBleConfig.handleBleData(
                bytes(0xac, 0, 0x08, 0x05, 1, 3, 1, 0x0f, 0x0a, 0x32, 0x01, 0xf4, 0x52, 0xff));
        BatteryState battery = (BatteryState) result.get(ToothbrushBleConfig.BATTERY_STATE);
        assertEquals(1, battery.getChargerState());
        assertEquals(3, battery.getBatteryState());
        assertEquals(3.85, battery.getBattery(), 1e-9);
        assertEquals(500, battery.getMaxElectricity());
        assertEquals(500, battery.getCapacity(), 1e-9);
    }

    @Test
    public void frameWithBadChecksumIsReportedAsUnknown() {
        SparseArray<Object> result = ToothbrushBleConfig.handleBleData(
                bytes(0xac, 0, 0x08, 0x05, 1, 3, 1, 0x0f, 0x0a, 0x32, 0x01, 0xf4, 0x53, 0xff));
        assertEquals(1, result.size());
        assertEquals("AC 00 08 05 01 03 01 0F 0A 32 01 F4 53 FF", result.get(ToothbrushBleConfig.UNKNOWN_DATA));
    }

    @Test
    public void historyRecordIsJoinedFromTwoPackets() {
        // record 7: clean mode, frequency 3, duty 2, 2 minutes, started at 1700000000 (little-endian)
        byte[] opener = bytes(0xac, 0, 0x12, 0x00, 0, 7, 0, 1, 3, 2, 4, 0x00, 0xf1, 0x53, 0x65, 0, 120, 1, 0, 5);
        // The follow-up is tagged 0x01 and carries left 0x0032 = 50 and right 0x0046 = 70.
        byte[] followUp = bytes(0x01, 0, 50, 0, 70);
        byte[] openerOfLostRecord = opener.clone();
        openerOfLostRecord[5] = 6;

        // An opener for record 6 never gets its follow-up. The assertions below show that the next
        // opener replaces it, so the joined record is id 7.
        ToothbrushBleConfig.handleBleData(openerOfLostRecord);
        assertEquals(0, ToothbrushBleConfig.handleBleData(opener).size());
        HistoryData history = (HistoryData) ToothbrushBleConfig.handleBleData(followUp).get(ToothbrushBleConfig.HISTORY_DATA);

        assertEquals(7, history.getId());
        WorkData work = history.getWorkData();
        assertEquals(1, work.getMode());
        assertEquals(3, work.getFreqLevel());
        assertEquals(2, work.getDutyLevel());
        assertEquals(4, work.getDuration());
        // The expected time is formatted in the default time zone, in the same way, so the test
        // does not depend on where it runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), work.getStartTime());
        assertEquals(120, work.getWorkTime());
        assertEquals(1, work.getOverPowerCount());
        assertEquals(5, work.getOverPowerTime());
        assertEquals(50, work.getLeftBrushTime());
        assertEquals(70, work.getRightBrushTime());
    }

    @Test
    public void workRecordIsJoinedWithAShortFollowUp() {
        // custom mode, frequency 3, duty 2, 2 minutes, left 50 s and right 70 s
        byte[] opener = bytes(0xac, 0, 0x13, 0x10, 0, 6, 3, 2, 4, 0x00, 0xf1, 0x53, 0x65, 0, 120, 1, 0, 5, 0, 50);

        assertEquals(0, ToothbrushBleConfig.handleBleData(opener).size());
        WorkData work = (WorkData) ToothbrushBleConfig.handleBleData(bytes(0x11, 0, 70, 0)).get(ToothbrushBleConfig.WORK_DATA);

        assertEquals(6, work.getMode());
        assertEquals(50, work.getLeftBrushTime());
        assertEquals(70, work.getRightBrushTime());
    }
}
