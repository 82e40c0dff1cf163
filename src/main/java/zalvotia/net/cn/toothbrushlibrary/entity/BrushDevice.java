/*
 * A toothbrush found by a scan: its address, name and signal strength, and the manufacturer and
 * model ids read from its advertisement.
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

import java.io.Serializable;

/**
 * Plain serializable holder filled through its setters; each String field stays null and rssi
 * stays 0 until set, and nothing checks the values.
 */
public class BrushDevice implements Serializable {
    private String address;
    private String name;
    private int rssi;
    /**
     * Kept as text: for the brush in the tests, "4" is expected here and "5" as modelId.
     */
    private String manufacturerId;
    private String modelId;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(String manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public String toString() {
        // The example app prints this text for each getDevice call, with unset fields shown as
        // null.
        return "BrushDevice{" +
                "address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", rssi=" + rssi +
                ", manufacturerId='" + manufacturerId + '\'' +
                ", modelId='" + modelId + '\'' +
                '}';
    }
}
