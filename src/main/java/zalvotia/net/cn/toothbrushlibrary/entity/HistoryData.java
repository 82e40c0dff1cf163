/*
 * Pairs a WorkData record with an int id so that a stored brushing session can be tracked and
 * passed around as one Serializable object.
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

import java.io.Serializable;

public class HistoryData implements Serializable {

    private int id;
    private WorkData workData;

    /**
     * Neither argument is checked, so a null workData is accepted and prints as "null" in
     * toString.
     */
    public HistoryData(int id, WorkData workData) {
        this.id = id;
        this.workData = workData;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public WorkData getWorkData() {
        return workData;
    }

    public void setWorkData(WorkData workData) {
        this.workData = workData;
    }

    @Override
    public String toString() {
        return "HistoryData{" +
                "id=" + id +
                ", workData=" + workData +
                '}';
    }
}
