package com.soldetra.syncapp.backend.restclient;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.error.PublicAPIError;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class to wrap all AsyncTask implementations with common functionality
 */
public abstract class SMAsyncTask<TParams, TProgress, TResult> extends AsyncTask<TParams, TProgress, TResult> {
    public Throwable error;  // store any public error that was thrown in here

    @Nullable
@Override
    protected TResult doInBackground(TParams... params) {

        TResult output = null;
        try {
            output = doInBackgroundSM(params);
        } catch (PublicAPIError publicAPIError) {
            error = publicAPIError;
        }
        return output;
    }

    @Override
    protected void onPostExecute(@Nullable TResult result) {
        if (!isCancelled()) {
            if (error != null) {
                onFailedExecuteSM();
            } else {
                onSuccessfulExecuteSM(result);
            }
        }
    }

    protected abstract void onSuccessfulExecuteSM(@Nullable TResult result);
    protected abstract void onFailedExecuteSM();
    @Nullable
    protected abstract TResult doInBackgroundSM(TParams... params) throws PublicAPIError;  // subclasses can throw PublicAPIExceptions

// Code duplicated from AsyncTask

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 6;
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(128);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS,
                    sPoolWorkQueue, sThreadFactory);

    /**
     * Gracefully try to queue up a background task, and handle the case where the executor is full (delay a certain
     * amount of time then try again).
     *
     * Note: this method is in risk of forgetting to execute the task if it fails after too many retries.
     *
     * @param task the task itself
     * @param handler the handler for the UI thread used to trigger the execution after a delay
     * @param ms the duration of the initial delay in case the executor's queue is full
     * @param maxretry how many time to retry before giving up?
     * @param arguments the arguments that will be passed to the {@link SMAsyncTask}
     */
    public static <A, B, C> void executeOnExecutorOrRetry(@NonNull final SMAsyncTask<A, B, C> task, @NonNull final Handler handler, final int ms, final int maxretry, final A... arguments) {
        if (maxretry < 0) return;
        task.executeOnExecutor(new Executor() {
            @Override
            public void execute(@NonNull Runnable command) {
                executeRunnableOrRetry(command, handler, ms, maxretry);
            }
        }, arguments);
    }

    private static void executeRunnableOrRetry(@NonNull final Runnable command, @NonNull final Handler handler, final int ms, final int maxretry) {
        if (maxretry < 0) return;
        try {
            SMAsyncTask.THREAD_POOL_EXECUTOR.execute(command);
        } catch (RejectedExecutionException e) {
            handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeRunnableOrRetry(command, handler, ms * 2, maxretry - 1);
                    }
                }, ms);
        }
    }
}
