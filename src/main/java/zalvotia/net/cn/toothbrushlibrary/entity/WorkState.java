/*
 * Extends WorkParent with the live state a toothbrush reports: a raw workState code, the strength
 * level, the workNode run state (working, standby or paused), the serial string, whether the clock
 * was set, and the last operation-history command byte. The object holds values only; whatever
 * parses device packets fills it through the setters. The workState codes differ by model family,
 * as the field comment lists for BY0 and BY0-1. Several of those listed codes are above 127, so
 * they cannot fit in a signed byte without wrapping.
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

/**
 * 工作状态信息类
 */
public class WorkState extends WorkParent {
    /**
     * BY0
     * 11:设置-0 12:设置-1，14:休眠，15:设置-2
     * BY0-1
     * 设置：2 启动工作：100 设置时间：1000
     */
    private byte workState;

    /**
     * 档位
     */
    private byte strength;
    /**
     * 状态
     * 100:在工作 , 4:待机  99：暂停
     */
    private byte workNode;

    /**
     * SN
     */
    private String deviceSN;
    /**
     * 是否成功设置时间
     */
    private boolean isSetTime;
    /**
     * 操作历史步骤
     */
    private byte operateHistoryCmd;

    /**
     * Leaves every field at its default: zero bytes, a null deviceSN and isSetTime false.
     */
    public WorkState() {
    }

    /**
     * Sets only the three state bytes, while the inherited mode, presetId, freqLevel, dutyLevel
     * and duration stay 0.
     */
    public WorkState(byte workState, byte strength, byte workNode) {
        this.workState = workState;
        this.strength = strength;
        this.workNode = workNode;
    }

    public byte getWorkState() {
        return workState;
    }

    public void setWorkState(byte workState) {
        this.workState = workState;
    }

    public byte getStrength() {
        return strength;
    }

    public void setStrength(byte strength) {
        this.strength = strength;
    }

    public byte getWorkNode() {
        return workNode;
    }

    public void setWorkNode(byte workNode) {
        this.workNode = workNode;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public boolean isSetTime() {
        return isSetTime;
    }

    /**
     * Follows the JavaBean boolean naming pattern, so the property is reached as isSetTime() and
     * setSetTime().
     */
    public void setSetTime(boolean setTime) {
        isSetTime = setTime;
    }

    public byte getOperateHistoryCmd() {
        return operateHistoryCmd;
    }

    public void setOperateHistoryCmd(byte operateHistoryCmd) {
        this.operateHistoryCmd = operateHistoryCmd;
    }

    /**
     * Prints workState, the inherited WorkParent fields, then strength and workNode. deviceSN,
     * isSetTime and operateHistoryCmd are not printed.
     */
    @Override
    public String toString() {
        return "WorkState{" +
                "workState=" + workState +
                ", mode=" + mode +
                ", presetId=" + presetId +
                ", freqLevel=" + freqLevel +
                ", dutyLevel=" + dutyLevel +
                ", duration=" + duration +
                ", strength=" + strength +
                ", workNode=" + workNode +
                '}';
    }
}
