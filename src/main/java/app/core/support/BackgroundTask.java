/*
 * Gives a task a one-time lifecycle. execute runs onPreExecute on the caller's thread, hands
 * doInBackground to a shared pool of daemon threads, then posts the result back to the main
 * looper. cancel only sets a flag and does not stop doInBackground; the posted step checks that
 * flag and skips onPostExecute. Status moves from PENDING to RUNNING to FINISHED and never goes
 * back.
 */
package app.core.support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread between onPreExecute and onPostExecute, which both run
 * on the main thread. A task cancelled before it finishes skips onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * A cached pool: idle threads are reused and new ones are made when needed. The threads are
     * daemons so they do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * volatile because the worker thread, the main thread and the caller all read these fields.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled = false;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // Any second execute throws, even after the task has finished.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        // If onPreExecute cancels the task, it finishes at once without a background run.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(() -> {
            final Result result = doInBackground(params);
            MAIN.post(() -> {
                if (!cancelled) {
                    onPostExecute(result);
                }
                status = TaskStatus.FINISHED;
            });
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasUnfinished = status != TaskStatus.FINISHED;
        cancelled = true;
        return wasUnfinished;
    }

    public final TaskStatus getStatus() {
        return status;
    }
}
