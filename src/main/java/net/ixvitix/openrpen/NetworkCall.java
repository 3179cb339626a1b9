/*
 * Runs a Callable on its own daemon thread inside a FutureTask and lets the caller wait with a
 * deadline or cancel it. Cancelling interrupts the task and disconnects the HTTP connection on
 * another daemon thread, so the caller never blocks on the disconnect.
 */
package net.ixvitix.openrpen;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class NetworkCall<T> {
    /**
     * In milliseconds; NetworkRoutes uses it as the whole probe budget.
     */
    static final int TIMEOUT = 7500;

    private final HttpURLConnection connection;
    private final FutureTask<T> task;

    /**
     * Work starts in the constructor; no separate start call exists.
     */
    NetworkCall(HttpURLConnection connection, Callable<T> callable) {
        this.connection = connection;
        this.task = new FutureTask<>(callable);
        background(task);
    }

    /**
     * The timeout is a remaining time in milliseconds, and values below 1 are raised to 1. A
     * timeout cancels the call and surfaces as SocketTimeoutException, while a cancellation from
     * elsewhere surfaces as InterruptedIOException. The callable's own failure is rethrown
     * unwrapped.
     */
    T await(long timeout) throws Exception {
        try {
            return task.get(Math.max(1, timeout), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            cancel();
            throw new SocketTimeoutException("HTTP deadline");
        } catch (InterruptedException e) {
            cancel();
            Thread.currentThread().interrupt();
            throw e;
        } catch (CancellationException e) {
            throw new InterruptedIOException("HTTP cancelled");
        } catch (ExecutionException e) {
            Throwable failure = e.getCause();
            if (failure instanceof Exception) {
                throw (Exception) failure;
            }
            throw (Error) failure;
        }
    }

    void cancel() {
        // The disconnect runs only when cancel succeeds, meaning the task had not finished yet.
        if (task.cancel(true)) {
            disconnect(connection);
        }
    }

    /**
     * A null connection throws NullPointerException here, before any thread starts.
     */
    static void disconnect(HttpURLConnection connection) {
        Objects.requireNonNull(connection);
        background(connection::disconnect);
    }

    /**
     * Daemon threads, so pending calls do not keep the process alive.
     */
    private static void background(Runnable work) {
        Thread thread = new Thread(work, "OpenRPEN-HTTP");
        thread.setDaemon(true);
        thread.start();
    }
}
