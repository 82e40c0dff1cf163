/*
 * The host's part of the example under Robolectric, standing in for the Android system and no
 * more: with Bluetooth on, it builds the activity and, when the activity starts
 * ToothbrushService, creates and starts the real service from that intent and hands the
 * service's own binder to the activity's binding.
 */
package zalvotia.net.cn.toothbrushlibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import zalvotia.net.cn.toothbrushlibrary.toothbrush.ToothbrushService;

public class ExampleHost {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(application);
    private final ComponentName serviceName = new ComponentName(application, ToothbrushService.class);
    private final Set<ServiceConnection> connected = new HashSet<>();
    private ActivityController<ExampleActivity> activity;
    private ServiceController<ToothbrushService> service;

    public ExampleHost() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The activity binds with flags 0, which reaches only a running service: Robolectric's own
        // answer to such a binding (a null binder, at once) is switched off, and settle() connects
        // the binding once the service runs.
        system.declareComponentUnbindable(serviceName);
        system.setUnbindServiceCallsOnServiceDisconnected(false);
    }

    public ExampleActivity start() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        return activity.get();
    }

    /** Runs the main looper, starting and binding the service when asked, until nothing is left. */
    public void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (startService() | bindService());
    }

    private boolean startService() {
        Intent started = system.getNextStartedService();
        if (started == null) {
            return false;
        }
        if (service == null) {
            service = Robolectric.buildService(ToothbrushService.class, started).create();
        }
        // as Android does, bindings that wait for the service are served before the start command
        bindService();
        service.withIntent(started).startCommand(0, 0);
        return true;
    }

    private boolean bindService() {
        boolean bound = false;
        connected.retainAll(system.getBoundServiceConnections());
        if (service == null) {
            return false;
        }
        for (ServiceConnection connection : new ArrayList<>(system.getBoundServiceConnections())) {
            if (connected.add(connection)) {
                connection.onServiceConnected(serviceName, service.get().onBind(new Intent().setComponent(serviceName)));
                bound = true;
            }
        }
        return bound;
    }

    /** Closes the activity and ends the service, as the system does when the app goes away. */
    public void finish() {
        settle();
        activity.pause().stop().destroy();
        if (service != null) {
            service.destroy();
        }
    }
}
