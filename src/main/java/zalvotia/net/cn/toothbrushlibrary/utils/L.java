/*
 * Thin wrappers over android.util.Log; only the one-argument e uses the fixed tag, the others take
 * the caller's tag.
 */
package zalvotia.net.cn.toothbrushlibrary.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class L {
    private static final String TAG = "ToothbrushLibrary";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
