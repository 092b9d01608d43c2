// Stand-in for the system's part in running the app's own services, which Robolectric lacks: there
// startService only records the Intent and bindService connects to no service. This shadow of the
// context does it for the services of the app's manifest: a start or a bind creates the service
// when none runs (onCreate), a start delivers its Intent to onStartCommand, a bind connects the
// ServiceConnection to the service's binder (onBind once, onRebind after an onUnbind that asked
// for it), the last unbind calls onUnbind, and once the service is neither started nor bound it is
// destroyed (onDestroy), so the next start or bind creates a new one. As on a device, the service
// and the connection are called on the main looper after the call returns. Another app's service
// is left to Robolectric. robolectric.properties names it.
package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class AppServices extends ShadowContextImpl {
    /** The running services by class name; the application's own context keeps them. */
    private final Map<String, Running> running = new HashMap<>();

    /** A running service, its binder once bound, its connections, and whether it is started. */
    private static final class Running {
        final Service service;
        final List<ServiceConnection> connections = new ArrayList<>();
        Intent bindIntent;
        IBinder binder;
        boolean started;
        boolean rebind;
        int startId;

        Running(Service service) {
            this.service = service;
        }
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        final ComponentName component = appService(intent);
        if (component == null) return super.startService(intent);
        final Running record = runningOrCreated(component);
        record.started = true;
        final int startId = ++record.startId;
        post(() -> record.service.onStartCommand(intent, 0, startId));
        return component;
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        final ComponentName component = appService(intent);
        if (component == null) return super.stopService(intent);
        final Running record = runningServices().get(component.getClassName());
        if (record == null) return false;
        record.started = false;
        destroyWhenUnused(record);
        return true;
    }

    /** The app binds with BIND_AUTO_CREATE only. */
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        final ComponentName component = appService(intent);
        if (component == null) return super.bindService(intent, connection, flags);
        final Running record = runningOrCreated(component);
        record.connections.add(connection);
        post(() -> {
            if (record.binder == null) {
                record.bindIntent = intent;
                record.binder = record.service.onBind(intent);
            } else if (record.rebind) {
                record.rebind = false;
                record.service.onRebind(intent);
            }
            if (record.connections.contains(connection)) connection.onServiceConnected(component, record.binder);
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        for (Running record : runningServices().values()) {
            if (record.connections.remove(connection)) {
                if (record.connections.isEmpty())
                    post(() -> record.rebind = record.service.onUnbind(record.bindIntent));
                destroyWhenUnused(record);
                return;
            }
        }
        super.unbindService(connection);
    }

    /** The app's running services, kept by the application's context. */
    private static Map<String, Running> runningServices() {
        return ((AppServices) Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext())).running;
    }

    /** The running service of the component; one is created (onCreate posted) when none runs. */
    private static Running runningOrCreated(ComponentName component) {
        Running record = runningServices().get(component.getClassName());
        if (record == null) {
            final Service service = (Service) Shadow.newInstanceOf(component.getClassName());
            ServiceController.of(service, new Intent().setComponent(component));
            record = new Running(service);
            runningServices().put(component.getClassName(), record);
            post(service::onCreate);
        }
        return record;
    }

    /** A service neither started nor bound goes: onDestroy, and the next start creates another. */
    private static void destroyWhenUnused(Running record) {
        if (record.started || !record.connections.isEmpty()) return;
        runningServices().values().remove(record);
        post(record.service::onDestroy);
    }

    /** The app's own service that the Intent names in the manifest, or null. */
    private static ComponentName appService(Intent intent) {
        final Application application = RuntimeEnvironment.getApplication();
        final ResolveInfo info = application.getPackageManager().resolveService(intent, 0);
        return info == null || !application.getPackageName().equals(info.serviceInfo.packageName) ? null
                : new ComponentName(application, info.serviceInfo.name);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
