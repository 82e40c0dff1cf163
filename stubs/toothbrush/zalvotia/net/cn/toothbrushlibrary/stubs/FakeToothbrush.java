/*
 * Stand-in for the physical toothbrush, for the tests and the example under Robolectric. It is a
 * device, not library code: it advertises to the phone's LE scan callbacks, accepts the GATT
 * connection that the library opens (through ShadowBluetoothDevice's connection interceptor),
 * offers the brush service f9b0 and the SUOTA service fef5, sees every write the library makes and
 * answers from its own state with notifications posted to the main looper, as a radio would. Its
 * physical side (brushing, switching off, battery voltage, firmware version) is driven by the
 * caller.
 */
package zalvotia.net.cn.toothbrushlibrary.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import zalvotia.net.cn.toothbrushlibrary.toothbrush.OtaManager;

public class FakeToothbrush {
    private static final UUID BRUSH_SERVICE = uuid(0xf9b0);
    private static final UUID COMMAND = uuid(0xf9b1);
    private static final UUID REPORT = uuid(0xf9b2);
    private static final UUID SUOTA_SERVICE = uuid(0xfef5);
    private static final UUID CLIENT_CONFIG = uuid(0x2902);
    /** Result byte of a command the brush carried out; 0 when it refused it. */
    public static final int OK = 1;
    private static final int LOW_BATTERY_MILLIVOLTS = 3500;
    /** SUOTA status values */
    private static final int SUOTA_IMG_STARTED = 0x10;
    private static final int SUOTA_CMP_OK = 0x02;
    private static final int SUOTA_CRC_ERR = 0x04;

    public final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());

    /** Firmware version as the brush reports it: 3 bytes (date and version) or 9 (with model). */
    public byte[] version = {0x26, 0x1d, 0x0d};
    public int did = 0x0105;
    public int millivolts = 3850;
    public boolean charging;
    private String name;
    private byte mode = 1, presetId, freqLevel = 1, dutyLevel = 1, duration = 4, strength = 1;
    private boolean working;
    private long workStartedAt;
    private int[] session;
    private int clockSeconds;
    private long clockSetAt;
    private byte[] serialNumber = new byte[4];
    private long pairedTime;
    private final List<int[]> history = new ArrayList<>();

    /** Every command frame written to f9b1, in order. */
    public final List<byte[]> commands = new ArrayList<>();
    /** How many writes reached the SUOTA service. */
    public int suotaWrites;
    /** The firmware image of the last update whose check byte matched. */
    public byte[] firmware;

    private BluetoothGatt gatt;
    private BluetoothGattCallback library;
    private BluetoothGattCharacteristic command, report, suotaStatus;
    private final Set<BluetoothGattCharacteristic> subscribed = new HashSet<>();
    private ByteArrayOutputStream patch;
    private int patchLength, blockBytes;

    public FakeToothbrush(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Hands one advertisement to every LE scan running on the phone. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, advertisement());
        }
    }

    /**
     * Flags; the complete list of 16-bit services f9b0 and fef5; manufacturer data with company id
     * 0x0eac, the did at bytes 5-6 and the address reversed at the end; the name.
     */
    public byte[] advertisement() {
        byte[] nameBytes = name.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes(2, 0x01, 0x06, 5, 0x03, 0xb0, 0xf9, 0xf5, 0xfe, 14, 0xff, 0xac, 0x0e, 0, 0, 0, did >> 8, did));
        String[] address = device.getAddress().split(":");
        for (int i = address.length - 1; i >= 0; i--) {
            out.write(Integer.parseInt(address[i], 16));
        }
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.writeBytes(nameBytes);
        return out.toByteArray();
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        library = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        subscribed.clear();

        BluetoothGattService brush = new BluetoothGattService(BRUSH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command = characteristic(brush, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ);
        command.setValue(version);
        report = characteristic(brush, REPORT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService suota = new BluetoothGattService(SUOTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(suota, OtaManager.OTA_MEM_DEV_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(suota, OtaManager.OTA_GPIO_MAP_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(suota, OtaManager.OTA_PATCH_LEN_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(suota, OtaManager.OTA_PATCH_DATA_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        suotaStatus = characteristic(suota, OtaManager.OTA_SERV_STATUS_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.addDiscoverableService(brush);
        shadow.addDiscoverableService(suota);
        shadow.allowCharacteristicNotification(report);
        shadow.allowCharacteristicNotification(suotaStatus);
        // the library keeps the BluetoothGatt only once connectGatt has returned
        radio.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Sits between the phone's GATT and the library's callback, so the brush hears what is written. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            library.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            library.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            library.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic == command) {
                onCommand(characteristic.getValue().clone());
            } else {
                suotaWrites++;
                onSuota(characteristic);
            }
            library.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic() == suotaStatus) {
                suotaWrites++;
            }
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed.add(descriptor.getCharacteristic());
            }
            library.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    private void onCommand(byte[] b) {
        commands.add(b);
        switch (b[2]) {
            case 0x03:
                boolean valid = b[4] >= 1 && b[4] <= 11 && b[7] >= 1 && b[7] <= 0x19;
                if (valid) {
                    mode = b[4];
                    presetId = mode == 5 ? b[5] : 0;
                    freqLevel = mode == 5 ? 0 : b[5];
                    dutyLevel = b[6];
                    duration = b[7];
                }
                send(0x04, 1, valid ? OK : 0);
                break;
            case 0x05:
                int state = working ? 1 : millivolts < LOW_BATTERY_MILLIVOLTS ? 3 : 0;
                send(0x06, 7, state, mode, mode == 5 ? presetId : freqLevel, dutyLevel, duration, strength, working ? 100 : 4);
                break;
            case 0x07:
                int level = Math.max(0, Math.min(4, (millivolts - 3400) / 175));
                send(0x08, 5, charging ? 1 : 0, level, charging ? 1 : 0, millivolts >> 8, millivolts, 50, 500 >> 8, 500);
                break;
            case 0x09:
                if (working) {
                    finishBrushing((int) ((SystemClock.uptimeMillis() - workStartedAt) / 1000));
                } else {
                    startBrushing();
                }
                break;
            case 0x0c:
                if (b[4] == 1) {
                    serialNumber = Arrays.copyOfRange(b, 5, 9);
                    send(0x0d, 2, 1, OK);
                } else {
                    send(0x0d, 5, 0, serialNumber[0], serialNumber[1], serialNumber[2], serialNumber[3]);
                }
                break;
            case 0x0e:
                if (b[4] == 1) {
                    clockSeconds = (b[5] & 0xff) | (b[6] & 0xff) << 8 | (b[7] & 0xff) << 16 | (b[8] & 0xff) << 24;
                    clockSetAt = SystemClock.uptimeMillis();
                    send(0x0f, 2, 1, OK);
                } else {
                    int now = clock();
                    send(0x0f, 5, 0, now, now >> 8, now >> 16, now >> 24);
                }
                break;
            case 0x10:
                if (b[4] == 1) {
                    send(0x11, 3, 1, history.size() >> 8, history.size());
                    for (int i = 0; i < history.size(); i++) {
                        int[] s = history.get(i);
                        notify(report, bytes(0xac, 0, 0x12, 0x00, (i + 1) >> 8, i + 1, 0, s[0], s[1], s[2], s[3],
                                s[4], s[4] >> 8, s[4] >> 16, s[4] >> 24, s[5] >> 8, s[5], 0, 0, 0));
                        notify(report, Arrays.copyOf(bytes(0x01, s[6] >> 8, s[6], s[7] >> 8, s[7]), 20));
                    }
                } else {
                    if (b[4] == 3) {
                        history.clear();
                    }
                    send(0x11, 2, b[4], OK);
                }
                break;
            case 0x0b:
                break;
            case 0x17:
                long time = 0;
                for (int i = 4; i < 12; i++) {
                    time = time << 8 | (b[i] & 0xff);
                }
                if (pairedTime == 0) {
                    pairedTime = time;
                }
                send(0x16, 1, pairedTime == time ? 1 : 2);
                break;
            case 0x19:
                // first menu 1 2 3 6, second menu 4 5
                send(0x19, 4, 1, 2, 3, 6, 2, 4, 5);
                break;
            case 0x1a:
                did = (b[4] & 0xff) << 8 | (b[5] & 0xff);
                send(0x1a, 1, OK);
                break;
            case 0x1b:
                int end = 3;
                while (end < 19 && b[end] != 0) {
                    end++;
                }
                name = new String(b, 3, end - 3);
                shadowOf(device).setName(name);
                send(0x1b, 1, OK);
                break;
            default:
                send(0xff, 1, b[2]);
                break;
        }
    }

    private void onSuota(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(OtaManager.OTA_MEM_DEV_UUID)) {
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            if (value == OtaManager.END_SIGNAL) {
                byte[] received = patch.toByteArray();
                byte check = 0;
                for (int i = 0; i < received.length - 1; i++) {
                    check ^= received[i];
                }
                boolean matches = received.length > 0 && check == received[received.length - 1];
                if (matches) {
                    firmware = Arrays.copyOf(received, received.length - 1);
                }
                notify(suotaStatus, bytes(matches ? SUOTA_CMP_OK : SUOTA_CRC_ERR));
            } else if (value == OtaManager.REBOOT_SIGNAL) {
                radio.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
            } else {
                patch = new ByteArrayOutputStream();
                blockBytes = 0;
                notify(suotaStatus, bytes(SUOTA_IMG_STARTED));
            }
        } else if (uuid.equals(OtaManager.OTA_PATCH_LEN_UUID)) {
            patchLength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        } else if (uuid.equals(OtaManager.OTA_PATCH_DATA_UUID)) {
            patch.writeBytes(characteristic.getValue());
            blockBytes += characteristic.getValue().length;
            if (blockBytes == patchLength) {
                blockBytes = 0;
                notify(suotaStatus, bytes(SUOTA_CMP_OK));
            }
        }
    }

    /** Starts a brushing session with the current work parameters. */
    public void startBrushing() {
        working = true;
        workStartedAt = SystemClock.uptimeMillis();
        session = new int[]{mode, mode == 5 ? presetId : freqLevel, dutyLevel, duration, clock(), 0, 0, 0};
    }

    /** Ends the session after the given seconds, keeps it and pushes it as work data. */
    public void finishBrushing(int seconds) {
        working = false;
        int[] s = session;
        history.add(s);
        s[5] = seconds;
        s[6] = seconds / 2;
        s[7] = seconds - seconds / 2;
        notify(report, bytes(0xac, 0, 0x13, 0x10, 0, s[0], s[1], s[2], s[3], s[4], s[4] >> 8, s[4] >> 16, s[4] >> 24,
                s[5] >> 8, s[5], 0, 0, 0, s[6] >> 8, s[6]));
        notify(report, Arrays.copyOf(bytes(0x11, s[7] >> 8, s[7]), 20));
    }

    /** The power button held down: the brush asks the phone to disconnect. */
    public void switchOff() {
        send(0x0a, 1, 1);
    }

    private int clock() {
        return clockSeconds + (int) ((SystemClock.uptimeMillis() - clockSetAt) / 1000);
    }

    /** A 14-byte frame: start flag, product id, the given command and payload, checksum, end flag. */
    private void send(int... commandAndPayload) {
        byte[] frame = new byte[14];
        frame[0] = (byte) 0xac;
        int sum = 0;
        for (int i = 0; i < commandAndPayload.length; i++) {
            frame[i + 2] = (byte) commandAndPayload[i];
            sum += commandAndPayload[i];
        }
        frame[12] = (byte) sum;
        frame[13] = (byte) 0xff;
        notify(report, frame);
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        radio.post(() -> {
            if (subscribed.contains(characteristic)) {
                characteristic.setValue(value);
                library.onCharacteristicChanged(gatt, characteristic);
            }
        });
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
