/*
 * Holds the brushing-session parameters shared by work-status types: mode, presetId, frequency
 * level, duty level and duration, each a raw byte code. The meanings of freqLevel and dutyLevel
 * depend on whether the device runs in cycle or single mode, as the field comments describe. The
 * fields are protected so that subclasses such as WorkState can read them directly.
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

import java.io.Serializable;

/**
 * Abstract, so it is only used through subclasses. Every field defaults to 0 until a setter runs,
 * and 0 is itself a valid mode and dutyLevel code.
 */
public abstract class WorkParent implements Serializable{
    /**
     * 0：臻顺节奏(用户自定义) 1：2分钟标准 2：60秒速刷 3：50秒速刷 4：40秒速刷 5：30秒速刷
     */
    protected byte mode;
    /**
     * 后台自定义Id,用于摄像头数据
     */
    protected byte presetId;
    /**
     * cycle 模式下 1：普通频率 2：高频率  single 下 1~3 3.5  4 代表频率档位
     */
    protected byte freqLevel;
    /**
     * CYCLE 模式下 0：smart
     * 1：20%
     * 2：33%
     * 3：50%
     *
     *
     * SINGLE 模式下 0~5 为中 10~15为强
     */
    protected byte dutyLevel;
    /**
     * 工作时间：分钟伪时间(0.5min)
     */
    protected byte duration;

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getPresetId() {
        return presetId;
    }

    public void setPresetId(byte presetId) {
        this.presetId = presetId;
    }

    public byte getFreqLevel() {
        return freqLevel;
    }

    public void setFreqLevel(byte freqLevel) {
        this.freqLevel = freqLevel;
    }

    public byte getDutyLevel() {
        return dutyLevel;
    }

    public void setDutyLevel(byte dutyLevel) {
        this.dutyLevel = dutyLevel;
    }

    public byte getDuration() {
        return duration;
    }

    public void setDuration(byte duration) {
        this.duration = duration;
    }
}
