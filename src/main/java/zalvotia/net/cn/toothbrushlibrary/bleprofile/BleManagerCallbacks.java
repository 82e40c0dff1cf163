package zalvotia.net.cn.toothbrushlibrary.bleprofile;

/**
 * @Description 蓝牙连接状态回调接口
 *
 */
public interface BleManagerCallbacks {

    /**
     * 设备连接成功
     */
    public void onDeviceConnected();

    /**
     * 设备连接断开
     */
    public void onDeviceDisconnected();

    /**
     * 发现BLE services服务，一般在连接成功后立即调用
     */
    public void onServicesDiscovered();

    /**
     * 异常通知，在onDeviceConnected()和onDeviceDisconnected()之间
     * 包括连接失败和自动断开连接
     *
     * @param message 错误信息
     * @param errorCode 错误码
     */
    public void onError(String message, int errorCode);

    /**
     * 订阅成功回调
     */
    void onIndicationSuccess();

}
