/*
 * Draws a card on an Android view by supplying the Canvas-based text, image and measuring
 * primitives that AbstractCardView's draw(canvas, card) uses, called from onDraw with the card
 * given to setCard. One Paint per TextStyle is built lazily and cached, background drawables are
 * looked up by card type and cached after their first load, and blur mode rewrites the cached
 * non-watermark paints in place. onMeasure caps the width, keeps an 867:572 aspect ratio, and then
 * places an optional selection frame from the measured size.
 */
package mc.gouv.spme.gvwa;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class CardView extends View implements AbstractCardView<Canvas> {
    /**
     * One cached Paint per TextStyle, filled by getPaint; its text size comes from the view height
     * at the time the paint is first created.
     */
    private Map<TextStyle, Paint> paints = new HashMap<>();
    /**
     * Single paint shared by every shadowed draw; drawText copies the current text paint's
     * settings into it before each use.
     */
    private Paint shadowPaint = new TextPaint();
    private MaskFilter blur;
    private MaskFilter shadow;
    /**
     * Card type to drawable resource id; a card type missing from this map gets no background
     * image.
     */
    private Map<String, Integer> imageResources = new HashMap<>();
    /**
     * Drawables already loaded, keyed by card type, so each resource is inflated at most once per
     * view.
     */
    private Map<String, Drawable> images = new HashMap<>();
    private Card card;

    public CardView(Context context) {
        super(context);
        init();
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all three constructors so every view gets the same filters and image table.
     */
    private void init() {
        // The radii are in dp, so at density 2 the blur is 10 px and the shadow 6 px; OUTER draws
        // only the glow outside the glyphs, which gives a halo rather than a smeared copy.
        blur = new BlurMaskFilter(5 * getContext().getResources().getDisplayMetrics().density, BlurMaskFilter.Blur.NORMAL);
        shadow = new BlurMaskFilter(3 * getContext().getResources().getDisplayMetrics().density, BlurMaskFilter.Blur.OUTER);
        imageResources.put("carte_immat_spme", R.drawable.carte_immat_spme);
        imageResources.put("acces_beneficiaire_spme", R.drawable.acces_beneficiaire_spme);
        imageResources.put("carte_fse_spme", R.drawable.carte_fse_spme);
    }

    public void setCard(Card card) {
        this.card = card;
    }

    @Override
    public void drawBackgroundImage(Canvas canvas, String cardType) {
        // An unknown card type draws no background at all.
        Integer res = imageResources.get(cardType);
        if (res == null)
            return;
        Drawable image = images.get(cardType);
        if (image == null) {
            // Context.getDrawable exists from API 21; older systems use the deprecated
            // Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                image = getContext().getDrawable(res);
            else
                //noinspection deprecation
                image = getContext().getResources().getDrawable(res);
            // Only successful loads are cached, so a null result is retried on the next draw.
            if (image != null)
                images.put(cardType, image);
        }
        if (image == null)
            return;
        // Bounds are set on every draw because the view size can change between draws.
        image.setBounds(0, 0, getWidth(), getHeight());
        image.draw(canvas);
    }

    @Override
    public void setBlurMode(Canvas parameters, boolean mode) {
        // Watermark styles are left untouched; the others fade to alpha 48 of 255 and blur when
        // mode is true, and return to opaque and unfiltered when it is false.
        for (TextStyle ts: TextStyle.values()) {
            if (!ts.isWatermark()) {
                Paint paint = getPaint(ts);
                paint.setAlpha(mode ? 48 : 255);
                paint.setMaskFilter(mode ? blur : null);
                float size = paint.getTextSize();
                // The 0.001 step is added on true and removed on false, so a true then false pair
                // restores the size, but two calls with true in a row leave it 0.002 larger.
                paint.setTextSize(mode ? size + .001f : size - .001f);
            }
        }
    }

    @Override
    public void drawText(Canvas canvas, String text, float x, float y, TextStyle textStyle, float textSize) {
        if (text == null)
            return;
        Paint paint = getPaint(textStyle);
        float size = paint.getTextSize();
        if (size > textSize + 0.001f) {
            // While blurred the paint keeps the same 0.001 offset that setBlurMode applies.
            paint.setTextSize(paint.getMaskFilter() != null ? textSize + 0.001f : textSize);
            drawText(canvas, text, x, y, textStyle);
            paint.setTextSize(textStyle.getTextSize(getFloatHeight()));
            return;
        }

        // The shadow is drawn only for unblurred text, and with the same size, stroke, boldness,
        // style and alignment as the text so the halo lines up with the glyphs.
        if (paint.getMaskFilter() == null) {
            shadowPaint.setTextSize(paint.getTextSize() + .0001f);
            shadowPaint.setStrokeWidth(paint.getStrokeWidth());
            shadowPaint.setFakeBoldText(paint.isFakeBoldText());
            shadowPaint.setAntiAlias(paint.isAntiAlias());
            shadowPaint.setStyle(paint.getStyle());
            shadowPaint.setColor(textStyle.getShadowColor().getArgb());
            shadowPaint.setTextAlign(paint.getTextAlign());

            shadowPaint.setMaskFilter(shadow);
            canvas.drawText(text, x, y, shadowPaint);
        }
        // Drawn after the shadow so the text sits on top of it.
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void drawText(Canvas canvas, String text, float x, float y, TextStyle textStyle) {
        drawText(canvas, text, x, y, textStyle, textStyle.getTextSize(getFloatHeight()));
    }

    /**
     * Watermark styles are centred on x with a 1 px stroke; other styles keep the default left
     * alignment with a 0 stroke width.
     */
    private Paint getPaint(TextStyle textStyle) {
        Paint paint = paints.get(textStyle);
        if (paint == null) {
            paints.put(textStyle, paint = new TextPaint());
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize(textStyle.getTextSize(getFloatHeight()));
            paint.setFakeBoldText(textStyle.isBold());

            paint.setColor(textStyle.getColor().getArgb());
            if (textStyle.isWatermark()) {
                paint.setStrokeWidth(1.0f);
                paint.setTextAlign(Paint.Align.CENTER);
            } else {
                paint.setStrokeWidth(0.0f);
            }
        }
        return paint;
    }

    @Override
    public float measureText(String text, TextStyle textStyle) {
        // Null or empty text measures 0 and does not create a paint for the style.
        if (text == null || text.isEmpty())
            return 0;
        return getPaint(textStyle).measureText(text);
    }

    @Override
    public float getFloatWidth() {
        return getWidth();
    }

    @Override
    public float getFloatHeight() {
        return getHeight();
    }

    @Override
    public void onDraw(Canvas canvas) {
        draw(canvas, card);
    }

    /**
     * View whose padding places the selection indicator over the card; set it before layout for
     * onMeasure to position it.
     */
    private View selectFrame;

    public void setSelectFrame(View selectFrame) {
        this.selectFrame = selectFrame;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mask keeps the size bits of each MeasureSpec and ignores its mode, so an unspecified
        // height of 0 is handled below.
        int width = widthMeasureSpec & 0x00ffffff;
        int height = heightMeasureSpec & 0x00ffffff;
        float density = getContext().getResources().getDisplayMetrics().density;
        // Width is capped at 430 dp, for example 860 px at density 2.
        int maxWidth = (int) (430 * density);
        if (width > maxWidth)
            width = maxWidth;
        // Example: width 867 gives maxHeight 572; a height of 0 or above that takes 572, while a
        // height of 400 keeps 400 and narrows the width to 400 * 867 / 572 = 606 in integer math.
        int maxHeight = width * 572 / 867;
        if (height == 0 || height > maxHeight)
            height = maxHeight;
        else
        if (height < maxHeight)
            width = height * 867 / 572;

        setMeasuredDimension(width, height);

        if (selectFrame != null) {
            // The left and top padding are fractions of the measured size, and the top is raised
            // by half of SELECT_SIZE in px so the indicator is centred on that point.
            selectFrame.setPadding((int) (LEFT_SELECT * width), (int) (TOP_SELECT * height - SELECT_SIZE * density / 2), 0, 0);
        }
    }
}
