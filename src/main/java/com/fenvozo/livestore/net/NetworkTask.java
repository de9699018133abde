package com.fenvozo.livestore.net;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A one-shot background job shaped like AsyncTask&lt;Params, Progress, Result&gt;: the work runs off
 * the main thread and its outcome is reported on the main thread to exactly one of three
 * listeners. A task made with a Context first checks the network, and reports to the
 * network-unavailable listener without starting when there is none. After abort() nothing is
 * reported.
 *
 * @param <P> parameters passed to execute
 * @param <Q> progress type (these tasks publish none)
 * @param <R> result type
 */
public abstract class NetworkTask<P, Q, R> {

    /** Receives the result on the main thread. */
    public interface OnCompleteListener<T> {
        void onComplete(T result);
    }

    /** Receives any failure of the work on the main thread. */
    public interface OnExceptionListener {
        void onException(Exception exception);
    }

    /** Told on the main thread that the device had no network, so the work never started. */
    public interface OnNetworkUnavailableListener {
        void onNetworkException(NetworkErrorException exception);
    }

    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "NetworkTask-" + THREADS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private static Handler mainHandler;

    private final Context context;
    private OnCompleteListener<R> onCompleteListener;
    private OnExceptionListener onGenericExceptionListener;
    private OnNetworkUnavailableListener onNetworkUnavailableListener;
    private Future<?> future;
    private boolean started;
    private volatile boolean complete;
    private volatile boolean aborted;

    /**
     * @param context used for the network check; null skips the check
     */
    protected NetworkTask(Context context) {
        this.context = context;
    }

    /** The work itself, run on a worker thread. */
    protected abstract R doInBackground(P[] params) throws Exception;

    /** Called once from abort(), on the caller's thread, to stop work that is still running. */
    protected void onAbort() {
    }

    public void setOnCompleteListener(OnCompleteListener<R> listener) {
        this.onCompleteListener = listener;
    }

    public void setOnGenericExceptionListener(OnExceptionListener listener) {
        this.onGenericExceptionListener = listener;
    }

    public void setOnNetworkUnavailableListener(OnNetworkUnavailableListener listener) {
        this.onNetworkUnavailableListener = listener;
    }

    /** True once a listener has been told the outcome, or once the task was aborted. */
    public boolean isComplete() {
        return complete;
    }

    protected boolean isAborted() {
        return aborted;
    }

    /**
     * Starts the work. A task runs once; a second call throws IllegalStateException.
     */
    @SafeVarargs
    public final synchronized void execute(P... params) {
        if (started) throw new IllegalStateException("A NetworkTask can be executed only once");
        started = true;
        if (context != null && !isNetworkAvailable(context)) {
            main().post(() -> {
                if (aborted) return;
                complete = true;
                if (onNetworkUnavailableListener != null) {
                    onNetworkUnavailableListener.onNetworkException(new NetworkErrorException("No network connection"));
                }
            });
            return;
        }
        future = WORKERS.submit(() -> {
            try {
                R result = doInBackground(params);
                main().post(() -> deliverResult(result));
            } catch (Throwable failure) {
                Exception error = failure instanceof Exception ? (Exception) failure : new Exception(failure);
                main().post(() -> deliverError(error));
            }
        });
    }

    /**
     * Stops the task: no listener is called afterwards, and the running work is interrupted.
     */
    public synchronized void abort() {
        if (aborted) return;
        aborted = true;
        complete = true;
        if (future != null) future.cancel(true);
        onAbort();
    }

    private void deliverResult(R result) {
        if (aborted) return;
        complete = true;
        if (onCompleteListener != null) onCompleteListener.onComplete(result);
    }

    private void deliverError(Exception error) {
        if (aborted) return;
        complete = true;
        if (onGenericExceptionListener != null) onGenericExceptionListener.onException(error);
    }

    /**
     * Asks ConnectivityManager for the active network. Without the service (or without the
     * permission to read it) the network is taken as available, and the download reports its own
     * failure.
     */
    static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return true;
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException denied) {
            return true;
        }
    }

    private static synchronized Handler main() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }
}
