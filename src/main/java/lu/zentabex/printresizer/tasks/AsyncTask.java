/*
 * Runs a subclass's compute on one of three shared executors and delivers either its return value
 * or the thrown error to listeners on the Android main thread. The background run stores the
 * outcome under the object's lock and posts to whichever listener is already set. Each setter
 * takes the same lock and replays a stored outcome, so a listener attached before or after
 * completion is called once through the main Handler. The setters return this so they chain with
 * an execute call.
 */
package lu.zentabex.printresizer.tasks;

import android.os.Handler;
import android.os.Looper;

import org.slf4j.Logger;

import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import lu.zentabex.printresizer.render.ExecutorHolder;

public abstract class AsyncTask<Result> implements Runnable {
    private static final Logger LOG = org.slf4j.LoggerFactory.getLogger(AsyncTask.class);

    /**
     * Bound to the main looper, so every listener call happens on the UI thread whichever executor
     * ran compute.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Function1<? super Result, Unit> onResultListener;
    private Function1<? super Throwable, Unit> onErrorListener;

    /**
     * Written only inside run under the lock; the setters read it to replay a finished outcome.
     */
    private Result result;
    private Throwable error;

    protected AsyncTask() {
    }

    /**
     * This method may be called in background mode
     * @return The result of the task
     * @throws Throwable An exception if something went wrong
     */
    protected abstract Result compute() throws Throwable;

    public final synchronized AsyncTask<Result> setResultListener(Function1<? super Result, Unit> onResultListener)
    {
        // Replays the outcome to a listener added after compute finished. A null result looks the
        // same as no result here, so a task that returns null never replays it.
        if(result != null)
        {
            postResult(onResultListener, result);
        }
        this.onResultListener = onResultListener;
        return this;
    }

    public final synchronized AsyncTask<Result> setErrorListener(Function1<? super Throwable, Unit> listener)
    {
        if(error != null)
        {
            postError(listener, error);
        }
        this.onErrorListener = listener;
        return this;
    }

    /**
     * The three execute variants differ only in the ExecutorHolder executor they hand this task
     * to; run does all the work.
     */
    public final void executeDefault()
    {
        this.execute(ExecutorHolder.INSTANCE.getPrintExecutor());
    }

    public final void executeIo()
    {
        this.execute(ExecutorHolder.INSTANCE.getProjectHistoryExecutor());
    }

    public final void executeSingle() {
        execute(ExecutorHolder.INSTANCE.getResizableResourceExecutor());
    }

    private void execute(Executor executor)
    {
        executor.execute(this);
    }

    @Override
    public void run() {
        // Listeners are read after compute, under the setters' lock. A listener set later depends
        // on the replay in the setters.
        try {
            // compute runs outside the lock, so setters called from other threads are not blocked
            // while it works.
            Result result = compute();
            synchronized (this) {
                this.result = result;
                if(onResultListener != null)
                {
                    postResult(onResultListener, result);
                }
            }
        } catch (Throwable t)
        {
            // Catching Throwable sends errors as well as exceptions to the error listener; nothing
            // propagates to the executor.
            LOG.warn("An error occurred while executing an asynchronous task", t);
            synchronized (this) {
                this.error = t;
                if(onErrorListener != null)
                {
                    postError(onErrorListener, t);
                }
            }
        }
    }

    private void postError(Function1<? super Throwable, Unit> onErrorListener, Throwable t)
    {
        // The posted lambda captures the listener and value passed in, not the fields, so a later
        // setter call does not change which listener this post reaches.
        mainHandler.post(() -> notifyError(onErrorListener, t));
    }

    private void postResult(Function1<? super Result, Unit> onResultListener, Result result)
    {
        mainHandler.post(() -> notifyResult(onResultListener, result));
    }

    private static void notifyError(Function1<? super Throwable, Unit> onErrorListener, Throwable t)
    {
        onErrorListener.invoke(t);
    }

    private static <Result> void notifyResult(Function1<? super Result, Unit> onResultListener, Result result)
    {
        onResultListener.invoke(result);
    }

}
