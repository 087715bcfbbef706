/*
 * Replaces the drawer toggle's arrow drawable with a subclass that paints the usual icon and then,
 * when the badge is enabled and its text is neither null nor empty, a red circle in the top right
 * corner with the text in white bold centred on it. The two setters change fields of that one
 * drawable and ask it to redraw, so the badge changes without touching the toolbar.
 */
package mc.caisses_sociales.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle whose icon also shows a small badge with a text in its top right corner.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    private final BadgeDrawable badge;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                             int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        // The toolbar's context gives the drawable its theme, and a null toolbar fails here.
        badge = new BadgeDrawable(toolbar.getContext());
        setDrawerArrowDrawable(badge);
    }

    public void setBadgeText(String text) {
        badge.text = text;
        badge.invalidateSelf();
    }

    public void setBadgeEnabled(boolean enabled) {
        badge.enabled = enabled;
        badge.invalidateSelf();
    }

    private static class BadgeDrawable extends DrawerArrowDrawable {
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String text;
        private boolean enabled;

        BadgeDrawable(Context context) {
            super(context);
            circlePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            // The icon is drawn first so the badge lies on top of it.
            super.draw(canvas);
            if (!enabled || text == null || text.isEmpty())
                return;
            // The circle takes 70% of the icon's width; longer texts get a smaller font to fit.
            Rect bounds = getBounds();
            // For a 48 px wide icon the radius is 16.8, so the centre sits 16.8 px in from the
            // right edge and 16.8 px down from the top.
            float radius = bounds.width() * 0.35f;
            float cx = bounds.right - radius;
            float cy = bounds.top + radius;
            canvas.drawCircle(cx, cy, radius, circlePaint);
            // On that icon "3" gets a 21.84 px font and "100" gets a 16.8 px one.
            textPaint.setTextSize(radius * (text.length() > 2 ? 1f : 1.3f));
            // Ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline down until the middle of the glyphs lands on cy.
            canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
