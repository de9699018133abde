package com.cytevan.supreme;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Dns;

/**
 * Bounded host lookup for the OkHttp clients used by artwork, API probes and media. The system
 * resolver can block far longer than the request timeouts; here each lookup runs on a small pool
 * and gives up after LIMIT_MS, so a dead resolver fails a request instead of stalling it.
 */
public final class ArtworkDns implements Dns {
    static final long LIMIT_MS = 5000;
    private static final ThreadPoolExecutor LOOKUPS = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(64), runnable -> {
                Thread thread = new Thread(runnable, "SupremeArtworkDns");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    static {
        LOOKUPS.allowCoreThreadTimeOut(true);
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null || hostname.isEmpty()) throw new UnknownHostException("No host name");
        Future<List<InetAddress>> lookup;
        try {
            lookup = LOOKUPS.submit(() -> Arrays.asList(InetAddress.getAllByName(hostname)));
        } catch (RejectedExecutionException busy) {
            throw new UnknownHostException("Resolver busy: " + hostname);
        }
        try {
            return lookup.get(LIMIT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException slow) {
            lookup.cancel(true);
            throw new UnknownHostException("Lookup timed out: " + hostname);
        } catch (InterruptedException interrupted) {
            lookup.cancel(true);
            Thread.currentThread().interrupt();
            throw new UnknownHostException("Lookup interrupted: " + hostname);
        } catch (ExecutionException failed) {
            if (failed.getCause() instanceof UnknownHostException) throw (UnknownHostException) failed.getCause();
            UnknownHostException error = new UnknownHostException("Lookup failed: " + hostname);
            error.initCause(failed.getCause());
            throw error;
        }
    }
}
