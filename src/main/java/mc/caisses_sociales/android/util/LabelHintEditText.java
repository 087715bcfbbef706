/*
 * An edit text whose hint is looked up as a label key every time it is read, not once when it is
 * set.
 */
package mc.caisses_sociales.android.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import mc.gouv.spme.gvwa.MainApplication;

public class LabelHintEditText extends AppCompatEditText {

    public LabelHintEditText(Context context) {
        super(context);
    }

    public LabelHintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelHintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public CharSequence getHint() {
        // In the layout editor the stored hint is shown in braces, so "email" appears as {email}.
        if (isInEditMode())
            return "{" + super.getHint() + "}";
        else
            try {
                return MainApplication.getLabel(super.getHint().toString());
            } catch (Exception e) {
                return super.getHint();
            }
    }

}
