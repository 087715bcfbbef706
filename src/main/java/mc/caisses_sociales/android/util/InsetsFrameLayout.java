package mc.caisses_sociales.android.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Empêche le rendu d'un enfant d'empiéter sur des inserts de la Window tout en se comportant
 * comme un FrameLayout ailleurs.
 */
public class InsetsFrameLayout extends FrameLayout implements OnApplyWindowInsetsListener {

    public InsetsFrameLayout(Context context) {
        super(context);
        init();
    }

    public InsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        if (mOnInsetsCallback != null) {
            // Each side takes the system-window inset, as fitSystemWindows does below.
            // lastInsets is updated only while a callback is set.
            lastInsets = new Rect(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
            );
            mOnInsetsCallback.onInsetsChanged(lastInsets);
        }
        // Insets are returned unconsumed, so children still receive them.
        return insets;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Below API 16 the default fitting applies and lastInsets is not recorded.
        if (Build.VERSION.SDK_INT < 16) {
            return super.fitSystemWindows(insets);
        }

        lastInsets = new Rect(insets);

        // Intentional no call to super.
        if (mOnInsetsCallback != null) {
            mOnInsetsCallback.onInsetsChanged(insets);
        }
        // Returning true marks the insets as consumed without padding this view.
        return true;
    }

    private void init() {
        ViewCompat.setOnApplyWindowInsetsListener(this, this);
    }



    private OnInsetsCallback mOnInsetsCallback;
    public interface OnInsetsCallback {
        /**
         * Called when insets change. This is a proxy for {@link #fitSystemWindows(Rect)} for API
         * level 16 and above.
         */
        void onInsetsChanged(Rect insets);
    }
    public void setOnInsetsCallback(OnInsetsCallback callback) { mOnInsetsCallback = callback; }


    /**
     * Null until the first insets arrive.
     */
    private Rect lastInsets;
    public Rect getLastInsets() { return lastInsets; }
}
