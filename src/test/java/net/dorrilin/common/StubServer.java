package net.dorrilin.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * The stub server, started once in the test JVM on a free port, and ways to wait for answers
 * that Volley delivers on the main looper.
 */
public class StubServer {

    private static HttpServer server;

    public static synchronized int port() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
        }
        return server.getAddress().getPort();
    }

    /**
     * Points the app at the stub server, with the organization at host chosen.
     */
    public static void use(String host) throws Exception {
        SettingsManager.setString(Setting.ApiScheme, "http");
        SettingsManager.setString(Setting.DirectoryHost, "127.0.0.1:" + port());
        SettingsManager.setString(Setting.VirtualHost, host + ":" + port());
    }

    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T await(Future<T> future) throws Exception {
        idleUntil(future::isDone);
        return future.get();
    }
}
