/*
 * Decodes the length-type-value fields of a BLE advertisement: the advertised service UUIDs and
 * the manufacturer-specific field, which is kept whole, company id included.
 */
package zalvotia.net.cn.toothbrushlibrary.scandecoder;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Built only through parseFromBytes; a record with no matching fields has an empty serviceUuids
 * list and a null manufacturerSpecificData.
 */
public class ScanRecord {
    /**
     * Advertising data types from the Bluetooth assigned numbers; each partial and complete pair
     * is decoded the same way.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xff;
    /**
     * 16- and 32-bit UUIDs are offsets into the Bluetooth base UUID
     */
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

    private final List<ParcelUuid> serviceUuids = new ArrayList<>();
    /**
     * Holds the field's bytes after the type byte, company id first; if several such fields
     * appear, the last one wins.
     */
    private byte[] manufacturerSpecificData;

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public byte[] getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /**
     * @return the decoded record, or null when a field runs past the end of the bytes
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        // A null input gives null, the same result as a field that overruns the bytes.
        if (scanRecord == null) {
            return null;
        }
        ScanRecord record = new ScanRecord();
        int index = 0;
        while (index < scanRecord.length) {
            // Each field is one length byte, then a type byte and length-1 data bytes; a length of
            // 0 marks padding, so parsing stops and returns what was decoded so far.
            int length = scanRecord[index] & 0xff;
            if (length == 0) {
                break;
            }
            // The field's last byte is at index + length; if that lies past the end, the whole
            // record is rejected. E.g. 03 FF 01 needs index 3 but only 0 to 2 exist, so null.
            if (index + length >= scanRecord.length) {
                return null;
            }
            int type = scanRecord[index + 1] & 0xff;
            // Copies length-1 bytes: for 02 01 06, data is just 06, taken from index 2 up to 3
            // exclusive.
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            switch (type) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    record.addServiceUuids(data, 2);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    record.addServiceUuids(data, 4);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    record.addServiceUuids(data, 16);
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    record.manufacturerSpecificData = data;
                    break;
                default:
                    break;
            }
            // Skips the length byte plus length more bytes to reach the next field header.
            index += length + 1;
        }
        return record;
    }

    /**
     * UUIDs are sent little-endian, each uuidLength bytes long
     */
    private void addServiceUuids(byte[] data, int uuidLength) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Trailing bytes too few for one more UUID are ignored.
        while (buffer.remaining() >= uuidLength) {
            UUID uuid;
            if (uuidLength == 16) {
                // Sent little-endian, so the first eight bytes read are the low half and the next
                // eight the high half.
                long leastSignificant = buffer.getLong();
                uuid = new UUID(buffer.getLong(), leastSignificant);
            } else {
                // Masked so the short value is unsigned; e.g. the bytes 0F 18 read as 0x180F.
                long shortUuid = uuidLength == 2 ? buffer.getShort() & 0xffffL : buffer.getInt() & 0xffffffffL;
                // Shifts the short value into bits 32 to 63 of the base UUID's high half: 0x180F
                // gives 0000180f-0000-1000-8000-00805f9b34fb.
                uuid = new UUID(BASE_UUID.getMostSignificantBits() + (shortUuid << 32), BASE_UUID.getLeastSignificantBits());
            }
            serviceUuids.add(new ParcelUuid(uuid));
        }
    }
}
