/*
 * Runs a SUOTA firmware update over BLE GATT. The constructor reads the image through FileUtils in
 * 240-byte blocks and looks up the five OTA characteristics of service 0000fef5. The owner then
 * feeds each GATT event back in as an Intent carrying OTA_STEP, OTA_ERROR or OTA_MEMDEV_VALUE to
 * processStep, which drives a step machine: turn on status notifications, write the memory device,
 * write the GPIO map, write the patch length, then stream chunks. Before the final block it writes
 * that block's patch length, then sends the end signal and reports success. Progress, success and
 * error strings go out through ToothbrushManagerCallbacks, and hasError makes sure only the first
 * error is reported.
 */
package zalvotia.net.cn.toothbrushlibrary.toothbrush;

import zalvotia.net.cn.toothbrushlibrary.utils.FileUtils;
import zalvotia.net.cn.toothbrushlibrary.utils.L;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class OtaManager {
    private final static String TAG = OtaManager.class.getSimpleName();
    /**
     * 步骤
     */
    public static final String OTA_STEP = "OTA_STEP";
    /**
     * 错误
     */
    public static final String OTA_ERROR = "OTA_ERROR";
    /**
     * OTA设备值
     */
    public static final String OTA_MEMDEV_VALUE = "OTA_MEMDEV_VALUE";

    /**
     * 发送img文件错误
     */
    public static final String ERROR_SEND_IMG_STR = "Send img error.";

    //错误码
    public static final int ERROR_COMMUNICATION = 65535;
    /**
     * Local error codes count down from 65535 so they never share a key with the device status
     * codes 0x03 to 0x16 kept in the same errors map.
     */
    public static final int ERROR_SUOTA_NOT_FOUND = 65534;
    public static final int ERROR_READ_FILE = 65533;
    public static final int ERROR_ON_START = 65532;
    public static final int ERROR_LOW_POWER = 65531;
    public static final int ERROR_SEND_IMG = 65530;

    /**
     * Receives every outward report: onOtaProgress for each sendBlock call, onOtaSuccess once, and
     * getResultStr for the first error.
     */
    private ToothbrushManagerCallbacks callbacks;
    /**
     * 错误集合
     */
    private HashMap<Integer, String> errors;

    /**
     * SUOTA 特征 UUID
     */
    public final static UUID OTA_MEM_DEV_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    /**
     * Characteristic UUIDs inside the OTA service, used in the constructor; any the service lacks
     * stays null and its writer silently skips the write.
     */
    public final static UUID OTA_GPIO_MAP_UUID = UUID.fromString("724249f0-5eC3-4b5f-8804-42345af08651");
    public final static UUID OTA_PATCH_LEN_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    public final static UUID OTA_PATCH_DATA_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    public final static UUID OTA_SERV_STATUS_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing
     * ENABLE_NOTIFICATION_VALUE to it asks the remote device to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");


    private BluetoothGatt mBluetoothGatt;

    /**
     * 特征
     */
    private BluetoothGattCharacteristic otaMemDevChara, otaGpioMapChara, otaPatchLenChara, otaPatchDataChara, otaServStatusChara;
    private FileUtils fileUtils;

    /**
     * Counts how many times case 3 of processStep has run; the GPIO map is written only when the
     * count reaches exactly 2.
     */
    private int gpioMapPrereq = 0;

    //OTA步骤
    private int step;

    //mem device
    private static final int MEMORY_TYPE_EXTERNAL_SPI = 0x13;//19
    private static final int IMAGE_BANK = 0x00;

    //GPIO settings
    private static final int MISO_GPIO = 5;
    private static final int MOSI_GPIO = 6;
    private static final int CS_GPIO = 3;
    private static final int SCK_GPIO = 0;

    /**
     * Written to the mem-dev characteristic after the final block. As an int, 0xFE000000 is
     * negative, but setValue with FORMAT_UINT32 sends its four bytes unchanged.
     */
    public static final int END_SIGNAL = 0xFE000000;
    /**
     * Only sendRebootSignal writes this; the processStep machine never sends it.
     */
    public static final int REBOOT_SIGNAL = 0xFD000000;


    /**
     * The error map is built first and callbacks is assigned before the file is read, because
     * onError needs both if reading fails. Neither a file error nor a missing service stops
     * construction; onError reports the problem and the object is still returned.
     */
    public OtaManager(BluetoothGatt gatt, ToothbrushManagerCallbacks callbacks, String fileName) {
        initErrorMap();
        this.mBluetoothGatt = gatt;
        this.callbacks = callbacks;
        try {
            fileUtils = FileUtils.getByFileName(fileName);
            fileUtils.init();
            // Every full block is announced to the device with this length in setPatchLength; only
            // the final block uses the remainder instead.
            fileUtils.setFileBlockSize(240);
        } catch (IOException e) {
            e.printStackTrace();
            onError(ERROR_READ_FILE);
        }

        BluetoothGattService otaService = gatt.getService(UUID.fromString(ToothbrushManager.OTA_SERVICE_STR));
        if (otaService != null) {
            otaMemDevChara = otaService.getCharacteristic(OTA_MEM_DEV_UUID);
            otaGpioMapChara = otaService.getCharacteristic(OTA_GPIO_MAP_UUID);
            otaPatchLenChara = otaService.getCharacteristic(OTA_PATCH_LEN_UUID);
            otaPatchDataChara = otaService.getCharacteristic(OTA_PATCH_DATA_UUID);
            otaServStatusChara = otaService.getCharacteristic(OTA_SERV_STATUS_UUID);
        } else {
            onError(ERROR_SUOTA_NOT_FOUND);
        }

    }

    /**
     * Keys are autoboxed Integers. Codes 0x03 to 0x16 are the status values the device sends back
     * through OTA_ERROR, and the rest are the local ERROR_* codes.
     */
    private void initErrorMap() {
        errors = new HashMap<>();
        errors.put(0x03, "Forced exit of SPOTA service. See Table 1");
        errors.put(0x04, "Patch Data CRC mismatch.");
        errors.put(0x05, "Received patch Length not equal to PATCH_LEN characteristic value.");
        errors.put(0x06, "External Memory Error. Writing to external device failed.");
        errors.put(0x07, "Internal Memory Error. Not enough internal memory space for patch.");
        errors.put(0x08, "Invalid memory device.");
        errors.put(0x09, "Application error.");
        errors.put(0x11, "Invalid image bank");
        errors.put(0x12, "Invalid image header");
        errors.put(0x13, "Invalid image size");
        errors.put(0x14, "Invalid product header");
        errors.put(0x15, "Same Image Error");
        errors.put(0x16, "Failed to read from external memory device");

        errors.put(ERROR_SEND_IMG, ERROR_SEND_IMG_STR);
        errors.put(ERROR_LOW_POWER, "Low power can't upgrade.");
        errors.put(ERROR_ON_START, "Work can't upgrade.");
        errors.put(ERROR_READ_FILE, "Read fileUtils error.");
        errors.put(ERROR_COMMUNICATION, "Communication error.");
        errors.put(ERROR_SUOTA_NOT_FOUND, "The remote device does not support SUOTA.");
    }

    /**
     * 打开OTA通知
     */
    public void enableOTANotification() {
        L.i(TAG, "enableOTANotification");
        // With no GATT or status characteristic, this returns without reporting anything, so the
        // step machine simply waits.
        if (mBluetoothGatt == null || otaServStatusChara == null)
            return;
        // Notification needs two parts: setCharacteristicNotification enables delivery on the
        // phone side, and the descriptor write below tells the remote device to start sending.
        mBluetoothGatt.setCharacteristicNotification(otaServStatusChara, true);
        BluetoothGattDescriptor descriptor = otaServStatusChara
                .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean success = mBluetoothGatt.writeDescriptor(descriptor);
        if (!success) {
            onError(ERROR_SEND_IMG);
        }
    }

    /**
     * Each extra defaults to -1. An error takes priority over a mem-dev value. The step changes
     * only when OTA_STEP is present, so an Intent without it repeats the current step; that
     * repetition is how step 5 moves one chunk at a time.
     */
    public void processStep(Intent intent) {
        int newStep = intent.getIntExtra(OTA_STEP, -1);
        int error = intent.getIntExtra(OTA_ERROR, -1);
        int memDevValue = intent.getIntExtra(OTA_MEMDEV_VALUE, -1);

        if (error != -1) {
            onError(error);
        } else if (memDevValue >= 0) {
            processMemDevValue(memDevValue);
        }

        if (newStep >= 0)
            step = newStep;

        L.i(TAG, "step " + step);

        switch (step) {
            case 0:
                // Step 0 moves the machine to -1, which no case matches, so later Intents without
                // a step do nothing.
                step = -1;
                break;
            case 1:
                enableOTANotification();
                break;
            case 2:
                setOtaMemDev();
                break;
            case 3:
                // A mem-dev reply of 1 reaches this case twice in one call. The inner goToStep(3)
                // raises the count to 1, then the outer processStep, whose step is already 3, runs
                // the switch again and raises it to 2, which triggers setOtaGpioMap.
                gpioMapPrereq++;
                if (gpioMapPrereq == 2)
                    setOtaGpioMap();
                break;
            case 4:
                setPatchLength();
                break;
            case 5:
                // Full blocks stream until lastBlock is set. After that, successive calls write
                // the last block's patch length, send the final block's chunks until lastBlockSent,
                // send the end signal, and finally report success, but only if no error has been
                // reported.
                if (!lastBlock)
                    sendBlock();
                else {
                    if (!preparedForLastBlock)
                        setPatchLength();
                    else if (!lastBlockSent)
                        sendBlock();
                    else if (!endSignalSent)
                        sendEndSignal();
                    else {
                        if (!hasError)
                            onSuccess();
                    }
                }
                break;
        }

    }

    /**
     * 处理OTA内存设备的返回值
     * 成功则进入步骤3；
     * 失败则报错
     */
    private void processMemDevValue(int memDevValue) {
        // %#10x pads the hex value to ten characters with a 0x prefix, for logging only.
        String s = String.format("%#10x", memDevValue);
        L.i(TAG, "processMemDevValue() step: " + step + ", value: " + s);
        // Only step 2 expects a mem-dev reply; 1 means accepted. Any other value reports error 0,
        // which has no entry in the errors map.
        switch (step) {
            case 2:
                if (memDevValue == 0x01)
                    goToStep(3);
                else
                    onError(0);
                break;
        }
    }

    /**
     * Builds a synthetic Intent and re-enters processStep recursively. When this returns, the
     * caller's processStep goes on with the new step already in place.
     */
    private void goToStep(int step) {
        final Intent i = new Intent();
        i.putExtra(OtaManager.OTA_STEP, step);
        processStep(i);
    }

    public void setOtaMemDev() {
        // Memory type goes in the top byte and image bank in the next: 0x13 << 24 | 0x00 << 16
        // gives 0x13000000.
        int value = MEMORY_TYPE_EXTERNAL_SPI << 24 | IMAGE_BANK << 16;
        if (otaMemDevChara != null) {
            otaMemDevChara.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            boolean success = mBluetoothGatt.writeCharacteristic(otaMemDevChara);
            if (!success) {
                onError(ERROR_SEND_IMG);
            }
        }
        L.i(TAG, "setOtaMemDev: " + String.format("%#10x", value));
    }

    private int getMemParamsSPI() {
        // Packs the four SPI pins one per byte, MISO highest: (5<<24)|(6<<16)|(3<<8)|0 gives
        // 0x05060300.
        return ((MISO_GPIO << 24) | (MOSI_GPIO << 16) | (CS_GPIO << 8) | SCK_GPIO);
    }

    public void setOtaGpioMap() {
        int value = getMemParamsSPI();

        if (otaGpioMapChara != null) {
            otaGpioMapChara.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            boolean success = mBluetoothGatt.writeCharacteristic(otaGpioMapChara);
            if (!success) {
                onError(ERROR_SEND_IMG);
            }
        }

        L.i(TAG, "setOtaGpioMap: " + String.format("%#10x", value));
    }

    /**
     * Checked by step 5 so that the end signal is sent only once before onSuccess.
     */
    private boolean endSignalSent = false;

    public void sendEndSignal() {
        L.i(TAG, "sendEndSignal");

        if (otaMemDevChara != null) {
            otaMemDevChara.setValue(END_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            boolean success = mBluetoothGatt.writeCharacteristic(otaMemDevChara);
            if (!success) {
                onError(ERROR_SEND_IMG);
            }
            // Set even when the write fails; the failure has been reported through onError, which
            // keeps the next step-5 call from reporting success.
            endSignalSent = true;
        }
    }

    /**
     * 发送重启指令
     */
    public void sendRebootSignal() {
        L.i(TAG, "sendRebootSignal");
        if (otaMemDevChara != null) {
            otaMemDevChara.setValue(REBOOT_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            // The write result is ignored here, so a failed reboot write is never reported.
            mBluetoothGatt.writeCharacteristic(otaMemDevChara);
        }
    }

    /**
     * lastBlock becomes true once the next block to send is the final one, and
     * preparedForLastBlock once its length has been written; together they order the final
     * steps of case 5.
     */
    private boolean lastBlock = false;
    private boolean preparedForLastBlock = false;


    /**
     * 设置pacth长度
     */
    public void setPatchLength() {
        int blocksize = fileUtils.getFileBlockSize();
        L.i(TAG, "blocksize = " + blocksize);
        if (lastBlock) {
            // The final block carries the remainder of the image; a 600-byte image with 240-byte
            // blocks gives 120, and a 720-byte image a full 240.
            blocksize = (fileUtils.getNumberOfBytes() - 1) % fileUtils.getFileBlockSize() + 1;
            preparedForLastBlock = true;
        }

        //SetOtaPatchLength
        L.i(TAG, "setPatchLength: " + blocksize + " - " + String.format("%#4x", blocksize));

        if (otaPatchLenChara != null) {
            // FORMAT_UINT16 writes the length as two bytes.
            otaPatchLenChara.setValue(blocksize, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            boolean success = mBluetoothGatt.writeCharacteristic(otaPatchLenChara);
            if (!success) {
                onError(ERROR_SEND_IMG);
            }
        }
    }

    private int blockCounter = 0;
    /**
     * Index of the last chunk sent within the current block. It starts at -1 so the first
     * pre-increment gives 0, and it returns to -1 after each block's last chunk.
     */
    private int chunkCounter = -1;

    private boolean lastBlockSent = false;

    public int getChunkCounter() {
        return chunkCounter;
    }

    /**
     * 发送pacth数据
     */
    public void sendBlock() {
        L.i(TAG, "sendBlock");
        // Computed before the counters advance, so it reflects the block being sent: block index 1
        // of 4 gives (1+1)/4*100 = 50.0. It is reported on every call, even once lastBlockSent is
        // true.
        float progress = ((float) (blockCounter + 1) / (float) (fileUtils.getNumberOfBlocks())) * 100;

        if (!lastBlockSent) {
            L.i(TAG, "Sending block " + (blockCounter + 1) + " of " + fileUtils.getNumberOfBlocks());

            // Each call sends exactly one chunk of the current block; the caller must call again,
            // through step 5, to send the next.
            byte[][] blocks = fileUtils.getBlock(blockCounter);
            int currentChunk = ++chunkCounter;
            boolean lastChunk = false;

            // 当前块的最后一个分片发送后计数复位
            if (chunkCounter == blocks.length - 1) {
                chunkCounter = -1;
                lastChunk = true;
            }

            byte[] data = blocks[currentChunk];

            // The running chunk number across the whole image: with 4 chunks per block, block
            // index 2, chunk 0 gives 2*4+0+1 = 9. It is used only in log text.
            int currentChunkCounter = (blockCounter * fileUtils.getChunksPerBlockCount() + currentChunk + 1);
            String userLogMessage = "Sending chunk " + currentChunkCounter + " of " + fileUtils.getTotalChunkCount() + " (with " + data.length + " bytes)";
            L.i(TAG, userLogMessage);
            String systemLogMessage = "Sending block " + (blockCounter + 1) + ", chunk " + (currentChunk + 1) + ", blocksize: " + blocks.length + ", chunksize " + data.length;
            L.i(TAG, systemLogMessage);

            if (otaPatchDataChara != null) {
                otaPatchDataChara.setValue(data);
                // Write without response, so this call returns without waiting for the device to
                // confirm the chunk. The pace is set by how often processStep is called again.
                otaPatchDataChara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                boolean success = mBluetoothGatt.writeCharacteristic(otaPatchDataChara);
                if (!success) {
                    onError(ERROR_SEND_IMG);
                }
            }


            // After a block's last chunk, the counter moves to the next block. Once the final
            // block is done, lastBlockSent is set instead, which step 5 checks to move on to the
            // end signal.
            if (lastChunk) {
                if (!lastBlock)
                    ++blockCounter;
                else
                    lastBlockSent = true;

                // Marks lastBlock when the block just reached is the final one. With 3 blocks,
                // this happens after block index 1 finishes and blockCounter becomes 2.
                if (blockCounter + 1 == fileUtils.getNumberOfBlocks()) {
                    lastBlock = true;
                }
            }
        }
        callbacks.onOtaProgress(progress);
        L.e(TAG, "progress: " + progress);
    }

    boolean finished = false;
    boolean hasError = false;
    boolean refreshPending;

    /**
     * Sets finished and refreshPending before notifying the callback. Neither flag is read
     * elsewhere in this class.
     */
    private void onSuccess() {
        L.i(TAG, "onSuccess");
        finished = true;
        refreshPending = true;

        callbacks.onOtaSuccess();
    }

    /**
     * 错误
     */
    public void onError(int errorCode) {
        // Only the first error reaches the callback; later calls are dropped until
        // setHasError(false) resets the flag.
        if (!hasError) { //只发送一次错误
            // A code with no map entry, such as the 0 from processMemDevValue, gives a null
            // message.
            String error = errors.get(errorCode);
            L.e(TAG, "Error: " + errorCode + " " + error);

            callbacks.getResultStr(ToothbrushService.RESULT_TYPE_OTA, error);
            hasError = true;
        }
    }

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public FileUtils getFileUtils() {
        return fileUtils;
    }


}
