/*
 * Hosts one screen for Launcher under Robolectric, taking the role of the device in running its
 * services. The constructor clears static state left by earlier tests, makes AsyncTasks run on the
 * calling thread and the media player accept any source, and creates AudioService and
 * AudioCacheService up front with their binders registered. open builds the activity, sets it up
 * and calls settle, which alternates idling the main looper with delivering the next started
 * service intent. deliver skips bind intents recorded by BindRecorder and runs each start through
 * a single cached controller per class; IntentServices are run to completion and destroyed when
 * they stop themselves.
 */
package com.mivorio.dev889531.app1024753;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;

import com.mivorio.dev889531.app1024753.server.StreamServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the device's part for a screen under Robolectric: binds the services the screen binds,
 * runs the services it starts (one instance per class, as Android does; an IntentService's work is
 * run to its end, and a service that stopped itself is destroyed) and lets the media player
 * prepare any source. AsyncTasks run at once.
 */
final class ScreenHost
{
    /** Robolectric lists bind intents among the started ones; this tells them apart. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindRecorder extends ShadowContextImpl
    {
        /**
         * Static, because the shadow is created by Robolectric and not by ScreenHost; the
         * constructor clears it so each host starts empty.
         */
        static final List<Intent> bound = new ArrayList<>();

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection conn, int flags)
        {
            bound.add(service);
            // The intent is only recorded, and the normal shadow binding still happens.
            return super.bindService(service, conn, flags);
        }
    }

    /** The track arrays name the stand-in server at its default address. */
    static final int SERVER_PORT = 8000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name so every start of a class reuses one controller; finish removes an entry
     * once its service stops itself.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Class simple name + ":" + action of every start intent delivered (or held), in order. */
    final List<String> starts = new ArrayList<>();
    /**
     * Start intents of classes in held are recorded in starts and kept in heldIntents instead of
     * being run.
     */
    final Set<Class<?>> held = new HashSet<>();
    final List<Intent> heldIntents = new ArrayList<>();
    ActivityController<? extends Activity> screen;
    /** The intent the next screen opens with; null is the launcher's plain start. */
    Intent launch;
    /**
     * Raised before each delivered start, so the first start command gets id 1.
     */
    private int startId;

    ScreenHost()
    {
        BindRecorder.bound.clear();
        // A new process starts without the cache maps and playlists an earlier test registered.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(AudioService.class, "loadedPlaylists").clear();
        // AsyncTask work runs synchronously on the calling thread, so its results exist before
        // settle's next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source is reported as 600000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Every file-descriptor source maps to the same key regardless of offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // AudioService is bound with no action and with the START and PLAY actions, since a bind
        // intent is matched by action and component.
        bindable(AudioService.class, null, "com.mivorio.dev889531.app1024753.audio.action.START",
            "com.mivorio.dev889531.app1024753.audio.action.PLAY");
        // The cast passes one null action instead of a null array.
        bindable(AudioCacheService.class, (String)null);
    }

    /** The stand-in radio server on its default port; null if one already runs there. */
    static StreamServer startServer() throws IOException
    {
        try
        {
            // A BindException means the port is taken, and null tells the caller that there is
            // nothing to stop.
            StreamServer server = new StreamServer(SERVER_PORT);
            server.start();
            return server;
        }
        catch (BindException e)
        {
            return null;
        }
    }

    /** Robolectric tells bind intents apart by action and component (not extras). */
    private void bindable(Class<? extends Service> cls, String... actions)
    {
        // The service is created once here and kept in services, so later start intents reach the
        // same instance that serves the binds.
        ServiceController<? extends Service> c = Robolectric.buildService(cls).create();
        services.put(cls.getName(), c);
        for (String action : actions)
        {
            Intent intent = new Intent(app, cls).setAction(action);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), c.get().onBind(intent));
        }
    }

    <T extends Service> T service(Class<T> cls)
    {
        ServiceController<? extends Service> c = services.get(cls.getName());
        // Null for a class that has never been started or bound, or whose service stopped itself.
        return c == null ? null : cls.cast(c.get());
    }

    Activity open(String screenName, Bundle savedState) throws ClassNotFoundException
    {
        Class<? extends Activity> cls =
            Class.forName(getClass().getPackage().getName() + "." + screenName).asSubclass(Activity.class);
        // A null launch builds the activity with a plain launcher intent.
        screen = Robolectric.buildActivity(cls, launch);
        if (savedState == null)
        {
            screen.setup();
        }
        else
        {
            screen.setup(savedState);
        }
        settle();
        return screen.get();
    }

    /** Runs what is due on the main thread and every start request, until nothing is left. */
    void settle()
    {
        // At most 200 rounds, so services that keep starting each other cannot loop forever; after
        // 200 it returns even if work is still pending.
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null)
            {
                return;
            }
            deliver(next);
        }
    }

    private void deliver(Intent intent)
    {
        // Robolectric also lists bind intents as started; each recorded bind is removed as it is
        // skipped, so a later start with the same intent is not dropped.
        if (BindRecorder.bound.remove(intent))
        {
            return;
        }
        try
        {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            starts.add(cls.getSimpleName() + ":" + intent.getAction());
            if (held.contains(cls))
            {
                heldIntents.add(intent);
                return;
            }
            // The start is run first, and finish then drives any IntentService work the start
            // queued.
            finish(startCommand(intent));
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    private ServiceController<? extends Service> startCommand(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null)
        {
            try
            {
                // Created with its first intent and cached, so later starts of the same class go
                // to this instance.
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            services.put(name, c);
        }
        c.withIntent(intent).startCommand(0, ++startId);
        return c;
    }

    private void finish(ServiceController<? extends Service> c)
    {
        Service s = c.get();
        // Only IntentServices have a worker looper to run; idling it runs onHandleIntent, and
        // idling the main looper delivers what that posted.
        if (s instanceof IntentService && services.containsValue(c))
        {
            Looper worker = ReflectionHelpers.getField(s, "mServiceLooper");
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // A service that called stopSelf is dropped and destroyed, so its next start creates a
            // new instance, as happens on a device.
            if (shadowOf(s).isStoppedBySelf())
            {
                services.remove(s.getClass().getName());
                c.destroy();
            }
        }
    }
}
