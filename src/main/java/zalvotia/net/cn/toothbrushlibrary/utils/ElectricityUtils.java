/*
 * Converts a battery voltage into a remaining-charge percentage string. It interpolates linearly
 * within eight 0.1 V bands from 4.1 V down to 3.4 V, then formats the result with keepDecimal.
 */
package zalvotia.net.cn.toothbrushlibrary.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Description:牙刷电量计算工具类
 */
public class ElectricityUtils {
    /**
     * Weight of each band in percent, indexed like POWER_SECTION. The eight weights sum to 100, so
     * using up the whole table gives 0%.
     */
    public static final int[] POWER_PERCENT = {4, 12, 14, 15, 12, 15, 18, 10};
    public static final double[] POWER_SECTION = {4.1, 4.0, 3.9, 3.8, 3.7, 3.6, 3.5, 3.4};

    /**
     * Maps a voltage to a band index. Any voltage outside (3.4, 4.1] falls through to band 7, so
     * voltages at or below 3.4 V use the last band.
     */
    private static int getPowerSection(double voltage) {
        int section = 7;
        if (voltage <= 4.1 && voltage > 4.0) {
            section = 0;
        } else if (voltage <= 4.0 && voltage > 3.9) {
            section = 1;
        } else if (voltage <= 3.9 && voltage > 3.8) {
            section = 2;
        } else if (voltage <= 3.8 && voltage > 3.7) {
            section = 3;
        } else if (voltage <= 3.7 && voltage > 3.6) {
            section = 4;
        } else if (voltage <= 3.6 && voltage > 3.5) {
            section = 5;
        } else if (voltage <= 3.5 && voltage > 3.4) {
            section = 6;
        }
        return section;
    }

    public static String getPowerPercent(double voltage) {
        String percent = "0";
        if (voltage > 4.1) {
            percent = "100";
        } else {
            if (voltage <= 0) {
                percent = "0";
            } else {
                int section = getPowerSection(voltage);
                double powerSection = POWER_SECTION[section];
                // used share: part of the current section plus all full sections above it
                double subPercent = powerSection - voltage;
                subPercent /= 0.1;
                subPercent *= POWER_PERCENT[section];
                // Example: 3.85 V is band 2, so (3.9 - 3.85) / 0.1 * 14 = 7 is used; adding 4 + 12
                // from bands 0 and 1 gives 23, and the result is "77".
                for (int j = 0; j < section; j++) {
                    subPercent = subPercent + POWER_PERCENT[j];
                }
                // The clamp matters for low voltages in band 7: 3.0 V gives 40 + 90 = 130, capped
                // at 100, so the result is "0".
                if (subPercent > 100) {
                    subPercent = 100;
                }
                if (subPercent < 0) {
                    subPercent = 0;
                }
                percent = keepDecimal(100 - subPercent, 0);
                return percent;
            }
        }
        return percent;
    }

    /**
     * 格式化小数点
     *
     * @param number       数值
     * @param decimalCount 保留的小数位数
     * @return 格式化的值
     */
    public static String keepDecimal(double number, int decimalCount) {
        // The pattern is "#####0" plus a point and one 0 per decimal place, e.g. 2 gives
        // "#####0.00"; a zero or negative count gives whole numbers.
        StringBuilder decimalStr = new StringBuilder();
        decimalStr.append("#####0");
        if (decimalCount > 0) {
            for (int i = 0; i < decimalCount; i++) {
                if (i == 0) {
                    decimalStr.append(".");
                }
                decimalStr.append("0");
            }
        }
        // US symbols keep the decimal separator a dot whatever the device locale; DecimalFormat
        // rounds HALF_EVEN by default.
        DecimalFormat df = new DecimalFormat(decimalStr.toString(), new DecimalFormatSymbols(Locale.US));
        return df.format(number);
    }

}
