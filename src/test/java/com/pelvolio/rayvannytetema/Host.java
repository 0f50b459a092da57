/*
 * Test support that each test class creates as a field and closes in @After. A receiver registered
 * in the constructor adds the app's local broadcasts for the given actions to broadcasts. service
 * keeps one controller per service class, and start passes an intent to that instance's
 * onStartCommand. runUntil is the loop the tests wait in: on each pass it passes every service the
 * app started to start, idles the main looper, then checks the condition every 10 ms until it
 * holds or ten seconds pass. await and find read the recorded broadcasts.
 */
package com.pelvolio.rayvannytetema;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the platform's part that Robolectric leaves out: runs the services the app starts (one
 * instance per class, as the platform keeps a running service), answers binds, and serves HTTP on
 * this machine's loopback address. It also records the app's local broadcasts.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets find and the tests' streams go over a snapshot while the receiver
     * adds to it or a test clears it.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Keyed by class, so each service class has one instance until destroy or close removes it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds the class names of services made bindable, so runUntil can tell their bind intents
     * from real starts.
     */
    private final Set<String> bound = new HashSet<>();
    /**
     * Grows with each start, so the first start gets id 1 and every later one a new id.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent is matched only if all of its categories are in the filter, so adding the
        // default category lets broadcasts that carry it be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    <S extends Service> S service(Class<S> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create runs onCreate once, when a class is first asked for, and later calls return
            // the same instance.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return cls.cast(controller.get());
    }

    /** Forgets a service's instance, as after the platform ended its process. */
    void destroy(Class<? extends Service> cls) {
        // Removing the controller first means the next call to service builds and creates a new
        // instance.
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Lets binds to the service reach its onBind. */
    <S extends Service> S bindable(Class<S> cls) {
        S service = service(cls);
        bound.add(cls.getName());
        Intent intent = new Intent(app, cls);
        // The binder from onBind is registered under the service's component, so a bindService
        // call by the app is answered with it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    void start(Intent intent) {
        try {
            // The intent must name an explicit component, and its class must be a Service, or
            // asSubclass throws.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the app started and posted until the condition holds, for ten seconds at most. */
    void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // The queue is drained fully on each pass, so services started by other services are
            // started on a later pass.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists a bind among the started services
                if (started.getAction() != null || !bound.contains(started.getComponent().getClassName())) {
                    start(started);
                }
            }
            // Idling runs the tasks posted to the main looper, which delivers local broadcasts and
            // service callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that becomes true on the
            // last pass still passes; on timeout the message lists the broadcasts recorded so far.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; broadcasts: " + broadcasts);
            }
            try {
                // The short sleep lets background threads such as downloads and the HTTP server
                // make progress between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Intent await(String action) {
        runUntil(() -> find(action) != null);
        // Returns the first matching broadcast recorded, which may come from earlier in the test
        // unless the list was cleared.
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Serves each path with its content type and body: path, type, body, path, type, ... */
    String serve(Object... routes) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (int i = 0; i < routes.length; i += 3) {
            String type = (String) routes[i + 1];
            byte[] body = (byte[]) routes[i + 2];
            boolean slow = ((String) routes[i]).startsWith("/slow");
            server.createContext((String) routes[i], exchange -> {
                exchange.getResponseHeaders().set("Content-Type", type);
                // The length is sent up front, so clients see a Content-Length equal to the body
                // size.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Bodies go out in 1024-byte chunks; a 3000-byte body, for example, is sent as
                    // writes of 1024, 1024 and 952 bytes.
                    for (int at = 0; at < body.length; at += 1024) {
                        out.write(body, at, Math.min(1024, body.length - at));
                        if (slow) {
                            out.flush();
                            Thread.sleep(20);
                        }
                    }
                } catch (InterruptedException | IOException ignored) {
                    // the client went away
                }
            });
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Ends the services and stops listening: LocalBroadcastManager outlives a test. */
    void close() {
        // The keys are copied first because destroy removes entries from the map during the loop.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            destroy(cls.asSubclass(Service.class));
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }
}
