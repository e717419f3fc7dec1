package com.mivorio.dev653890.app649692.stubs.robolectric;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of Android that hosts services, for the start harness and the tests under
 * Robolectric: Robolectric only records started and bound services, so this creates each service
 * once, hands its binder to bindService, delivers the recorded start intents to it, destroys a
 * service that is not bound once it stops itself, and runs the main looper while the services'
 * worker threads finish.
 */
public final class AndroidHost
{
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Map<String, Integer> stopSelfIds = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    public AndroidHost(Application app)
    {
        this.app = app;
    }

    /**
     * Hands the service's binder to each bindService whose intent names the service and one of the
     * actions.
     */
    public AndroidHost bind(Class<? extends Service> type, String... actions)
    {
        ComponentName name = new ComponentName(app, type);
        bound.add(name.getClassName());
        for (String action : actions)
        {
            Intent intent = new Intent(action).setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(name).get().onBind(intent));
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> type)
    {
        return (S) service(new ComponentName(app, type)).get();
    }

    private ServiceController<? extends Service> service(ComponentName name)
    {
        ServiceController<? extends Service> controller = services.get(name.getClassName());
        if (controller == null)
        {
            try
            {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(type).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), controller);
        }
        return controller;
    }

    /**
     * Destroys every hosted service, as the device does when the app's process ends, so that no
     * receiver of theirs outlives the test.
     */
    public void shutdown()
    {
        for (ServiceController<? extends Service> controller : services.values())
        {
            controller.destroy();
        }
        services.clear();
    }

    private void destroyStopped()
    {
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            Integer lastStartId = lastStartIds.get(entry.getKey());
            // Android: stopSelf() stops the service at once, stopSelf(startId) only when startId is
            // the newest start id. The shadow sets its flag for both and never clears it, so the
            // flag is cleared once read: set again with the stopSelf id unchanged, it came from
            // stopSelf() (which only the main thread, this one, calls here).
            boolean selfStopped = shadow.isStoppedBySelf();
            int stopSelfId = shadow.getStopSelfId();
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            boolean stopped = (selfStopped && stopSelfId == stopSelfIds.getOrDefault(entry.getKey(), 0))
                    || (lastStartId != null && stopSelfId == lastStartId);
            stopSelfIds.put(entry.getKey(), stopSelfId);
            if (stopped && !bound.contains(entry.getKey()))
            {
                entry.getValue().destroy();
                lastStartIds.remove(entry.getKey());
                stopSelfIds.remove(entry.getKey());
                it.remove();
            }
        }
    }

    /**
     * Delivers every recorded start intent and runs the main looper, for about the given real time.
     */
    public void run(long millis)
    {
        ShadowApplication shadow = shadowOf(app);
        long end = System.currentTimeMillis() + millis;
        do
        {
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null)
            {
                service(intent.getComponent()).get().onStartCommand(intent, 0, ++startId);
                lastStartIds.put(intent.getComponent().getClassName(), startId);
                destroyStopped();
            }
            destroyStopped();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
        while (System.currentTimeMillis() < end);
    }
}
