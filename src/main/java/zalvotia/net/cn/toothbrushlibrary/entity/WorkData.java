/*
 * One finished brushing session as the toothbrush reports it, either live or from its history:
 * the WorkParent settings it ran with, plus when it started and how the time was spent.
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

/**
 * 刷牙数据类
 */
public class WorkData extends WorkParent {
    /**
     * 开始时间 yyyy-MM-dd HH:mm:ss
     */
    private String startTime;
    /**
     * 工作时长(秒)
     */
    private int workTime;
    /**
     * 压力过大次数
     */
    private int overPowerCount;
    /**
     * 压力过大时长(秒)
     */
    private int overPowerTime;
    /**
     * 左边刷牙时长(秒)
     */
    private int leftBrushTime;
    /**
     * 右边刷牙时长(秒)
     */
    private int rightBrushTime;

    /**
     * Returned as set; nothing here checks the text against the format given in the field comment.
     */
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * These setters and getters store values as given, with no range checks.
     */
    public int getWorkTime() {
        return workTime;
    }

    public void setWorkTime(int workTime) {
        this.workTime = workTime;
    }

    public int getOverPowerCount() {
        return overPowerCount;
    }

    public void setOverPowerCount(int overPowerCount) {
        this.overPowerCount = overPowerCount;
    }

    public int getOverPowerTime() {
        return overPowerTime;
    }

    public void setOverPowerTime(int overPowerTime) {
        this.overPowerTime = overPowerTime;
    }

    /**
     * The tests expect a 90-second live session to split as 45 here and 45 on the right, and a
     * 45-second history record to report 23 on the right.
     */
    public int getLeftBrushTime() {
        return leftBrushTime;
    }

    public void setLeftBrushTime(int leftBrushTime) {
        this.leftBrushTime = leftBrushTime;
    }

    public int getRightBrushTime() {
        return rightBrushTime;
    }

    public void setRightBrushTime(int rightBrushTime) {
        this.rightBrushTime = rightBrushTime;
    }

    /**
     * The first five values are the WorkParent fields, read directly, so they must stay visible to
     * this subclass; this is the text the example app prints for getWorkData.
     */
    @Override
    public String toString() {
        return "WorkData{" +
                "mode=" + mode +
                ", presetId=" + presetId +
                ", freqLevel=" + freqLevel +
                ", dutyLevel=" + dutyLevel +
                ", duration=" + duration +
                ", startTime='" + startTime + '\'' +
                ", workTime=" + workTime +
                ", overPowerCount=" + overPowerCount +
                ", overPowerTime=" + overPowerTime +
                ", leftBrushTime=" + leftBrushTime +
                ", rightBrushTime=" + rightBrushTime +
                '}';
    }
}
