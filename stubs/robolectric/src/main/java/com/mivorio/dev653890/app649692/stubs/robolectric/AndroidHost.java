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

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of Android that hosts services, for the start harness and the tests under
 * Robolectric: Robolectric only records started and bound services, so this creates each service
 * once, hands its binder to bindService, delivers the recorded start intents to it and runs the
 * main looper while the services' worker threads finish.
 */
public final class AndroidHost
{
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AndroidHost(Application app, Class<? extends Service>... bindable)
    {
        this.app = app;
        for (Class<? extends Service> type : bindable)
        {
            ComponentName name = new ComponentName(app, type);
            IBinder binder = service(name).get().onBind(new Intent(app, type));
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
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
            }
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
