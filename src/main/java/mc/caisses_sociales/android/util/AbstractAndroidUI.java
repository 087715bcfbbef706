/*
 * Adapts the framework's UserInterface contract to an Android Activity. Background work runs
 * through BackgroundTask on AsyncTask's serial executor. When a task completes, createInstance
 * wraps the activity handed back into a new interface object, and that object is passed to the
 * caller's callback. Dialogs are built with AlertDialog using a custom title layout, and finish
 * closes the wrapped activity.
 */
package mc.caisses_sociales.android.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import mc.caisses_sociales.framework.util.BiConsumer;
import mc.caisses_sociales.framework.util.Consumer;
import mc.caisses_sociales.framework.util.DialogButton;
import mc.caisses_sociales.framework.util.Supplier;
import mc.caisses_sociales.framework.util.UserInterface;
import mc.gouv.spme.gvwa.R;

public abstract class AbstractAndroidUI<A extends Activity, U extends UserInterface<U>> implements UserInterface<U> {

    protected A activity;
    /**
     * Builds a concrete interface around an activity. It is called on the main thread after each
     * background task, so every callback gets a new wrapper rather than this one.
     */
    protected abstract U createInstance(A activity);
    protected AbstractAndroidUI(A activity) {
        this.activity = activity;
    }

    @Override
    public <T> void doInBackground(Supplier<T> task, BiConsumer<U, T> andAfter) {
        // The serial executor runs tasks queued from any instance one at a time, in the order they
        // were submitted.
        new BackgroundTask<>(activity,
                task,
                (A act, T result) -> andAfter.accept(createInstance(act), result)
        ).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void doInBackground(Runnable task, Consumer<U> andAfter) {
        // The Runnable variant has no result, so the callback receives only the rebuilt interface.
        new BackgroundTask<>(activity,
                task,
                (A act, Void nothing) -> andAfter.accept(createInstance(act))
        ).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void dialog(String title, String message, DialogButton... buttons) {
        // The title view is inflated without a parent, and its text is filled in before it becomes
        // the dialog's custom title.
        View dialogTitle = View.inflate(activity, R.layout.dialog_title, null);
        ((TextView) dialogTitle.findViewById(R.id.dialog_title)).setText(title);

        AlertDialog.Builder builder = new AlertDialog.Builder(
            activity,
            R.style.DialogTheme
        )
        .setCustomTitle(dialogTitle)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(message);
        // Each button type maps to a single builder slot, so a later button of the same type
        // replaces an earlier one and at most three buttons show.
        for(DialogButton button : buttons) {
            if(button.androidType == DialogButton.AndroidType.POSITIVE) builder.setPositiveButton(button.label, (dialog, which) -> button.action.run());
            if(button.androidType == DialogButton.AndroidType.NEUTRAL) builder.setNeutralButton(button.label, (dialog, which) -> button.action.run());
            if(button.androidType == DialogButton.AndroidType.NEGATIVE) builder.setNegativeButton(button.label, (dialog, which) -> button.action.run());
        }
        builder.create().show();
    }

    @Override
    public void finish() {
        activity.finish();
    }
}
