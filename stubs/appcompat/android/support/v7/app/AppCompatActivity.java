/*
 * Stand-in for the support library's AppCompatActivity (appcompat-v7), which is served only as an
 * AAR whose classes and AppCompat theme a Maven build cannot use. It is a plain Activity and
 * nothing more, so that BleProfileServiceReadyActivity compiles and runs.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
