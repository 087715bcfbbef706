/*
 * A button that treats the text it is given as a label key and displays the text
 * MainApplication.getLabel returns for that key.
 */
package mc.caisses_sociales.android.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import mc.gouv.spme.gvwa.MainApplication;

public class LabelButton extends AppCompatButton {

    public LabelButton(Context context) {
        super(context);
    }

    public LabelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // In the layout editor the key is shown unresolved in braces, so "title" appears as
        // {title}.
        if (isInEditMode())
            super.setText("{" + text + "}", type);
        else
            try {
                super.setText(MainApplication.getLabel(text.toString()), type);
            } catch (Exception e) {
                super.setText(text, type);
            }
    }

}
