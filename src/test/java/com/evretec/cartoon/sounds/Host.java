package com.evretec.cartoon.sounds;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for the tests: runs the services the app starts, and serves pages on
 * loopback.
 */
final class Host {

    static SoundboardService player;
    static AudioCacheService cache;

    private Host() {
    }

    /** Hands the host the real services the screen binds, then creates, starts and resumes it. */
    static ActivityController<Audio156030> startScreen() {
        bindServices();
        return Robolectric.buildActivity(Audio156030.class).setup();
    }

    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(SoundboardService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.evretec.cartoon.sounds.soundboard.action.START", null, app, SoundboardService.class),
                new ComponentName(app, SoundboardService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.evretec.cartoon.sounds.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Delivers the commands started for the bound player and cache service to them. */
    static void deliverStarted() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(SoundboardService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent started for cls, skipping those started for other services. */
    static Intent nextStarted(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /** Runs the next intent started for cls. */
    static Intent runStarted(Class<? extends IntentService> cls) {
        Intent intent = nextStarted(cls);
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        return intent;
    }

    /** A loopback server answering every path with body, of the given content type. */
    static HttpServer serve(String contentType, byte[] body) throws IOException {
        return serve(exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
