/*
 * Draws the view's drawable scaled to fit and centred inside the padding, optionally cut to the
 * alpha of a mask drawable, into one offscreen bitmap that onDraw then blits. updateDrawProperties
 * builds that bitmap and records the drawable and a snapshot of the input fields it was built
 * from. onDraw compares the current drawable and fields with that record and rebuilds only when
 * they differ, while onSizeChanged always rebuilds. onMeasure asks for the larger of the
 * drawable's and the mask's intrinsic sizes plus padding.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * <p>Image view that applies an image mask to the loaded image.</p>
 *
 * <p>Specific for this implementation is the ability to mask a bitmap in such a way that the
 * source bitmap does not have to match the aspect ratio of the mask - it will be drawn in the
 * largest area possible while maintaining its aspect ratio and only then masked.</p>
 */
public class MaskedImageView extends AppCompatImageView {

    /**
     * Cached result of one updateDrawProperties run plus the inputs it was built from; bitmap
     * stays null when there was nothing to draw.
     */
    private class DrawProperties {
        public Drawable drawable;
        public DrawInputFields drawInputFields;
        public int bmpLeft = 0, bmpTop = 0;
        public Bitmap bitmap = null;
        public Paint bmpPaint = null;
    }

    /**
     * Inputs that affect the cached bitmap apart from the drawable itself; equals decides whether
     * the cache is stale.
     */
    private class DrawInputFields {
        public Drawable mask = null;

        public DrawInputFields() {
        }

        /**
         * Copy used as a snapshot, so a later setMask on the live instance makes equals fail and
         * forces a rebuild.
         */
        public DrawInputFields(DrawInputFields other) {
            this.mask = other.mask;
        }

        @Override
        public int hashCode() {
            return mask != null ? mask.hashCode() : 0;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            DrawInputFields otherInputFields = (DrawInputFields)other;
            // Unequal when exactly one side has a mask; when both do, the masks' own equals
            // decides.
            if ((mask == null) != (otherInputFields.mask == null)) return false;
            return mask == null || mask.equals(otherInputFields.mask);
        }
    }

    private DrawProperties drawProperties = null;
    private DrawInputFields drawInputFields;

    private final Rect measureRect = new Rect();

    public MaskedImageView(Context context) {
        super(context);
        init(context, null);
    }

    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaskedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        drawInputFields = new DrawInputFields();
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.MaskedImageView, 0, 0);
            drawInputFields.mask = a.getDrawable(R.styleable.MaskedImageView_mask);
            a.recycle();
        }
    }

    /**
     * Returns the mask drawable. If this is null no mask is applied.
     *
     * @return the mask drawable
     */
    public Drawable getMask() {
        return drawInputFields.mask;
    }

    /**
     * Sets the mask drawable. If this is null no mask is applied.
     *
     * @param mask the mask drawable
     */
    public void setMask(Drawable mask) {
        // No invalidate here; the change takes effect on the next onDraw, when the snapshot no
        // longer matches.
        this.drawInputFields.mask = mask;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        Drawable d = getDrawable();
        if (d != null) {
            width = d.getIntrinsicWidth();
            // A negative intrinsic size means the drawable has none, so it contributes nothing.
            if (width < 0) width = 0;
            height = d.getIntrinsicHeight();
            if (height < 0) height = 0;
        }
        if (drawInputFields.mask != null) {
            int maskWidth = drawInputFields.mask.getIntrinsicWidth();
            if (maskWidth < 0) maskWidth = 0;
            int maskHeight = drawInputFields.mask.getIntrinsicHeight();
            if (maskHeight < 0) maskHeight = 0;
            // Takes each dimension separately: a 100x50 drawable with an 80x80 mask asks for
            // 100x80 before padding.
            if (maskWidth > width) width = maskWidth;
            if (maskHeight > height) height = maskHeight;
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        // The chosen size is read back from the right and bottom of measureRect.
        ViewUtils.onMeasure(widthMeasureSpec, heightMeasureSpec, width, height, measureRect);
        setMeasuredDimension(measureRect.right, measureRect.bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDrawProperties();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isUpdateDrawPropertiesNeeded()) updateDrawProperties();
        if (drawProperties.bitmap != null) {
            canvas.drawBitmap(drawProperties.bitmap, drawProperties.bmpLeft, drawProperties.bmpTop,
                    drawProperties.bmpPaint);
        }
    }

    private boolean isUpdateDrawPropertiesNeeded() {
        if (drawProperties == null) return true;
        // Identity check, so swapping in a different drawable object rebuilds even if it looks the
        // same.
        if (drawProperties.drawable != getDrawable()) return true;
        return !drawProperties.drawInputFields.equals(drawInputFields);
    }

    private void updateDrawProperties() {
        drawProperties = new DrawProperties();
        drawProperties.drawable = getDrawable();
        drawProperties.drawInputFields = new DrawInputFields(drawInputFields);
        // With no drawable the cache keeps a null bitmap and onDraw draws nothing until the inputs
        // change.
        if (drawProperties.drawable == null) return;

        // Only draw inside the parent view padding frame
        Rect viewRect = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // Padding that leaves no room also yields a null bitmap, which avoids creating a
        // zero-sized Bitmap.
        if (viewRect.isEmpty()) return;

        // Draw to the full rectangle area aligned center, maintaining the aspect ratio
        Rect bmpRect = getFitCenterRect(viewRect, drawProperties.drawable.getIntrinsicWidth(),
                drawProperties.drawable.getIntrinsicHeight());

        Bitmap maskBitmap = null;
        Drawable mask = drawInputFields.mask;
        if (mask != null) {
            int maskWidth = mask.getIntrinsicWidth();
            int maskHeight = mask.getIntrinsicHeight();
            Rect maskRect;
            // A mask without an intrinsic size is stretched over the image's own rectangle;
            // otherwise it is fitted to the padding frame independently of the image.
            if (maskWidth <= 0 || maskHeight <= 0) {
                maskRect = new Rect(bmpRect);
            } else {
                maskRect = getFitCenterRect(viewRect, maskWidth, maskHeight);
            }
            maskBitmap = Bitmap.createBitmap(viewRect.width(), viewRect.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(maskBitmap);
            Paint maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskPaint.setStyle(Paint.Style.FILL);
            // Both bitmaps start at the padding frame's corner, so rectangles are shifted from
            // view to bitmap coordinates.
            maskRect.offset(-viewRect.left, -viewRect.top);
            mask.setBounds(maskRect);
            mask.draw(maskCanvas);
        }

        // Draw the bitmap with the mask over it
        // This uses PorterDuffXfermode so it uses the alpha properties of the mask bitmap
        Bitmap bmp = Bitmap.createBitmap(viewRect.width(), viewRect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        bmpRect.offset(-viewRect.left, -viewRect.top);
        drawProperties.drawable.setBounds(bmpRect);
        drawProperties.drawable.draw(canvas);

        if (mask != null) {
            Paint bmpPaint = new Paint();
            // DST_IN keeps the drawn image only where the mask has alpha, scaling the image's
            // alpha by the mask's.
            bmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(maskBitmap, 0, 0, bmpPaint);
        }

        // Blitting at the frame's corner puts the bitmap back inside the padding.
        drawProperties.bmpLeft = viewRect.left;
        drawProperties.bmpTop = viewRect.top;
        drawProperties.bitmap = bmp;
        drawProperties.bmpPaint = new Paint();
    }

    /**
     * Largest rectangle with the given aspect ratio, centred in viewRect; for a 200x100 view and a
     * 100x100 source, height 200 exceeds 100, so it becomes 100x100 at left 50, giving
     * (50,0,150,100).
     */
    private Rect getFitCenterRect(Rect viewRect, int width, int height) {
        // Without a usable size the whole frame is returned as a new Rect, which callers may
        // offset without touching viewRect.
        if (width <= 0 || height <= 0) return new Rect(viewRect);
        int outputWidth = viewRect.width();
        int outputHeight = height * outputWidth / width;
        if (outputHeight > viewRect.height()) {
            outputHeight = viewRect.height();
            outputWidth = width * outputHeight / height;
        }
        int top = viewRect.top + (viewRect.height() - outputHeight) / 2;
        int left = viewRect.left + (viewRect.width() - outputWidth) / 2;
        return new Rect(left, top, left + outputWidth, top + outputHeight);
    }
}
