/*
 * Wraps a two-dimensional grid of boxed Byte values, so single entries may be null, unlike in a
 * byte[][].
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

import java.io.Serializable;

public class GearBean implements Serializable{
    private Byte[][] gears;

    public Byte[][] getGears() {
        return gears;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show through getGears.
     */
    public void setGears(Byte[][] gears) {
        this.gears = gears;
    }
}
