/*
 * Holds shared OkHttp clients for the exchange integrations. sharedClient is built eagerly with a
 * three-minute ping. Every other getter fills one lazily created field, sharedClientGeneric. So
 * whichever of those getters runs first fixes the configuration, and every later call to any of
 * them returns that same client. For example, calling getSharedClientBinance first gives later
 * getSharedClientGeneric callers a client with no 500-per-host dispatcher. It works the other way
 * as well: calling getSharedClientGeneric first gives later getSharedClientBinance callers the
 * 60-second timeouts with no ping setting.
 */
package com.evmero.data.core;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class ApiServiceGenerator {

    /**
     * Built once at class load, separate from sharedClientGeneric, with a ping frame every three
     * minutes.
     */
    private static final OkHttpClient sharedClient = new OkHttpClient.Builder()
            .pingInterval(3, TimeUnit.MINUTES)
            .build();

    private static OkHttpClient sharedClientGeneric;

    public static OkHttpClient getSharedClient() {
        return sharedClient;
    }

    /**
     * synchronized so concurrent first calls build one client rather than racing to assign the
     * field.
     */
    public synchronized static OkHttpClient getSharedClientBybit() {
        if (sharedClientGeneric == null) {
            sharedClientGeneric = new OkHttpClient.Builder()
                    .pingInterval(10, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return sharedClientGeneric;
    }

    public synchronized static OkHttpClient getSharedClientKucoin() {
        if (sharedClientGeneric == null) {
            sharedClientGeneric = new OkHttpClient.Builder()
                    .pingInterval(10, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return sharedClientGeneric;
    }

    public synchronized static OkHttpClient getSharedClientBinance() {
        if (sharedClientGeneric == null) {
            // A ping interval of zero turns off OkHttp's automatic websocket pings.
            sharedClientGeneric = new OkHttpClient.Builder()
                    .pingInterval(0, TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return sharedClientGeneric;
    }

    public synchronized static OkHttpClient getSharedClientGeneric() {
        if (sharedClientGeneric == null) {
            // Raises OkHttp's per-host concurrency limit from its default of 5 to 500.
            Dispatcher d = new Dispatcher();
            d.setMaxRequestsPerHost(500);
            sharedClientGeneric = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .dispatcher(d)
                    .build();
        }
        return sharedClientGeneric;
    }

    public synchronized static OkHttpClient getSharedClientHuobi() {
        if (sharedClientGeneric == null) {
            // A read timeout of zero means reads never time out.
            sharedClientGeneric = new OkHttpClient.Builder()
                    .pingInterval(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return sharedClientGeneric;
    }

    public synchronized static OkHttpClient getSharedClientFtx() {
        if (sharedClientGeneric == null) {
            // No ping interval is set, so OkHttp sends no automatic pings.
            sharedClientGeneric = new OkHttpClient.Builder()
                    .readTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return sharedClientGeneric;
    }
}
