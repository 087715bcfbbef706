/*
 * Runs a Supplier off the main thread with AsyncTask and then passes the result and the
 * originating context to a callback on the main thread. The context is held only through a weak
 * reference, so the callback is skipped once the context has been collected.
 */
package mc.caisses_sociales.android.util;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import mc.caisses_sociales.framework.util.BiConsumer;
import mc.caisses_sociales.framework.util.Supplier;

public class BackgroundTask<T, C extends Context> extends AsyncTask<Void, Void, T> {

    private Supplier<T> task;
    private BiConsumer<C, T> andAfter;
    private WeakReference<C> wrContext;

    public BackgroundTask(C context, Supplier<T> task, BiConsumer<C, T> andAfter) {
        this.wrContext = new WeakReference<>(context);
        this.task = task;
        this.andAfter = andAfter;
    }

    public BackgroundTask(C context, Runnable task, BiConsumer<C, T> andAfter) {
        this.wrContext = new WeakReference<>(context);
        // Wraps the Runnable as a Supplier that returns null, so the callback always receives a
        // null result.
        this.task = () -> { task.run(); return null; };
        this.andAfter = andAfter;
    }

    /**
     * With no context and no callback, the work still runs, but onPostExecute sees a null
     * wrContext and discards the result.
     */
    public BackgroundTask(Runnable task) {
        this.task = () -> { task.run(); return null; };
    }

    @Override
    protected T doInBackground(Void... voids) {
        return task.get();
    }

    @Override
    protected void onPostExecute(T taskResult) {
        C context = wrContext == null?
            null :
            wrContext.get();

        if (context != null && andAfter != null)
            andAfter.accept(context, taskResult);
    }
}
