/*
 * Static helpers for the byte formats the library sends and logs: unsigned big-endian reads,
 * fixed-width big-endian writes, slicing and joining arrays, reversal in place, hex text both
 * ways, the serial-number check and the timestamp text. No method keeps state between calls;
 * reverse is the only one that changes its argument.
 */
package zalvotia.net.cn.toothbrushlibrary.utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 字节数据解析工具类
 * 多字节的值都按大端处理（高位在前）
 */
public class ParseData {

    /**
     * b[start..end]（包含end）的无符号值
     */
    public static int getData(int start, int end, byte[] b) {
        int value = 0;
        for (int i = start; i <= end; i++) {
            // Shifts in one byte at a time, high byte first: {01, 2C} gives 0x012C = 300; across
            // more than four bytes only the last four survive in the int.
            value = (value << 8) | (b[i] & 0xff);
        }
        return value;
    }

    /**
     * 单个字节的无符号值
     */
    public static int getData(byte b) {
        return b & 0xff;
    }

    public static int byte2int(int start, int end, byte[] b) {
        return getData(start, end, b);
    }

    public static int binaryToDecimal(byte b) {
        return getData(b);
    }

    public static int bytes2Int(byte[] b) {
        // An empty array gives 0, since the loop from 0 to -1 never runs.
        return getData(0, b.length - 1, b);
    }

    public static byte[] int2Bytes(int value) {
        return long2Bytes(value, 4);
    }

    public static byte[] long2Bytes(long value) {
        return long2Bytes(value, 8);
    }

    /**
     * did 的两个字节
     */
    public static byte[] int2byte(int value) {
        return long2Bytes(value, 2);
    }

    private static byte[] long2Bytes(long value, int length) {
        byte[] b = new byte[length];
        // Fills from the last byte back, so the result is big-endian; bytes above length are
        // dropped, e.g. int2byte(0x12345) gives {23, 45}.
        for (int i = length - 1; i >= 0; i--) {
            b[i] = (byte) value;
            value >>= 8;
        }
        return b;
    }

    /**
     * 截取 b[start, end)
     */
    public static byte[] subBytes(byte[] b, int start, int end) {
        return Arrays.copyOfRange(b, start, end);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        // Copies first padded with zeros to the joint length, then overwrites the tail with
        // second.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * 倒序 b[start..end]（包含end），返回同一个数组
     */
    public static byte[] reverse(byte[] b, int start, int end) {
        // Swaps from both ends inward; an odd count leaves the middle byte in place.
        for (; start < end; start++, end--) {
            byte temp = b[start];
            b[start] = b[end];
            b[end] = temp;
        }
        return b;
    }

    /**
     * 以空格分隔的十六进制文本，用于日志
     */
    public static String arr2Str(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : b) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // Pads each byte to two digits: {0A, FF} becomes "0A FF".
            builder.append(addZero(binaryToHex(value)));
        }
        return builder.toString();
    }

    public static String toHexString(byte[] b) {
        StringBuilder builder = new StringBuilder();
        for (byte value : b) {
            builder.append(addZero(binaryToHex(value)));
        }
        return builder.toString();
    }

    public static byte[] toByteArray(String hex) {
        // Two characters per byte; an odd trailing character is ignored, and a non-hex pair makes
        // Integer.parseInt throw NumberFormatException.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * 序列号为1到8位十六进制数
     */
    public static boolean isDeviceSN(String sn) {
        // "1a2B3c" passes; "12G4", an empty string and nine digits do not.
        return sn != null && sn.matches("[0-9a-fA-F]{1,8}");
    }

    public static String binaryToHex(byte b) {
        // Masked first so a negative byte prints as two digits, e.g. -1 gives FF; single digits
        // such as A still need addZero.
        return Integer.toHexString(b & 0xff).toUpperCase(Locale.ENGLISH);
    }

    /**
     * 不足两位时前面补0
     */
    public static String addZero(String str) {
        return str.length() < 2 ? "0" + str : str;
    }

    public static String getTime(long timeMillis) {
        // Uses the JVM's default time zone and makes a new formatter on each call.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(timeMillis));
    }
}
