/*
 * Carries one snapshot of a device's power status as plain fields with getters and setters.
 * chargerState, batteryState and powerState are raw byte codes whose meanings are listed in the
 * field comments. battery is a percentage, and maxElectricity and capacity are mAh figures. No
 * setter checks ranges, so whatever value is parsed is stored as is. Being Serializable lets an
 * instance be passed whole in Intent extras or Bundles.
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

import java.io.Serializable;

public class BatteryState implements Serializable{
    /**
     * 0未充电 1  充电中 2 充电完成
     */
    private byte chargerState;
    /**
     * 剩余电池电量(直接识别) 1:电量2 0:电量1(低) 3:电量3 4:电量4(满)
     */
    private byte batteryState;
    /**
     * 供电状态  0:非供电 1：供电
     */
    private byte powerState;
    /**
     * 实时电池容量百分比
     */
    private double battery;
    /**
     * 最大电量 单位mAh
     */
    private int maxElectricity;
    /**
     * 电池容量 单位mAh
     */
    private double capacity;

    public byte getChargerState() {
        return chargerState;
    }

    public void setChargerState(byte chargerState) {
        this.chargerState = chargerState;
    }

    public byte getBatteryState() {
        return batteryState;
    }

    public void setBatteryState(byte batteryState) {
        this.batteryState = batteryState;
    }

    public byte getPowerState() {
        return powerState;
    }

    public void setPowerState(byte powerState) {
        this.powerState = powerState;
    }

    public double getBattery() {
        return battery;
    }

    public void setBattery(double battery) {
        this.battery = battery;
    }

    public int getMaxElectricity() {
        return maxElectricity;
    }

    public void setMaxElectricity(int maxElectricity) {
        this.maxElectricity = maxElectricity;
    }

    public double getCapacity() {
        return capacity;
    }

    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }

    /**
     * Prints every field in declaration order, with the byte codes shown as signed decimals, so
     * any code above 127 would appear negative.
     */
    @Override
    public String toString() {
        return "BatteryState{" +
                "chargerState=" + chargerState +
                ", batteryState=" + batteryState +
                ", powerState=" + powerState +
                ", battery=" + battery +
                ", maxElectricity=" + maxElectricity +
                ", capacity=" + capacity +
                '}';
    }
}
