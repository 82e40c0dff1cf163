package zalvotia.net.cn.toothbrushlibrary.bleprofile;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * @Description 蓝牙Manager
 * 包扩了连接、事件等的管理 
 */
public interface BleManager<E extends BleManagerCallbacks> {

    /**
     * 通过蓝牙与设备相连接
     *
     * @param context 上下文
     * @param device  连接的设备   
     */
    public void connect(Context context, BluetoothDevice device);

    /**
     * 断开与蓝牙的连接
     */
    public void disconnect();

    /**
     * 连接状态的回调
     *
     * @param callbacks 回调接口
     */
    public void setGattCallbacks(E callbacks);

    /**
     * Releases the GATT resources; BleProfileService calls it from onDestroy, after which it drops
     * its reference to the manager.
     */
    public void closeBluetoothGatt();

}
