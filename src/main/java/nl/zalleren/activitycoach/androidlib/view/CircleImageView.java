/*
 * Replaces ImageView drawing with a filled, stroked circle behind the drawable, which is drawn
 * centred at its intrinsic size. init reads the stroke width, colours and radius from XML
 * attributes. onMeasure asks for a square large enough for either the fixed radius or the circle
 * around the padded image. onDraw does not call the superclass: it compares every input with the
 * DrawInputs snapshot and rebuilds the circle geometry, image bounds and paints when any input
 * differs. It then paints the fill, the stroke and the image, in that order.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * An image view with a circle in the background.
 */
public class CircleImageView extends AppCompatImageView {
    /**
     * Stroke width in dp, scaled by display density in init.
     */
    private static final float DEFAULT_STROKE_WIDTH = 1;
    private static final int DEFAULT_STROKE_COLOR = Color.BLACK;
    private static final int DEFAULT_FILL_COLOR = Color.TRANSPARENT;

    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    /**
     * Radius on which the stroke is centred; 0 sizes the circle around the padded image.
     */
    private float radius;

    /**
     * Derived by updateDrawProps; a circleRadius of 0 skips the circle in onDraw.
     */
    private float circleX, circleY, circleRadius;
    private Paint circleStrokePaint, circleFillPaint;
    private Rect imgBounds;

    private DrawInputs drawInputs = null;

    public CircleImageView(Context context) {
        super(context);

        init(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = null;
        if (attrs != null) {
            Resources.Theme theme = context.getTheme();
            ta = theme.obtainStyledAttributes(attrs, R.styleable.CircleImageView, 0, 0);
        }

        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Set before the attributes are read so that a missing strokeDimension falls back to this
        // density-scaled default; the colours and radius are read only when attributes are given.
        strokeWidth = metrics.density * DEFAULT_STROKE_WIDTH;

        if (ta != null) {
            strokeWidth = ta.getDimension(R.styleable.CircleImageView_strokeDimension,
                    strokeWidth);
            strokeColor = ta.getColor(R.styleable.CircleImageView_android_strokeColor,
                    DEFAULT_STROKE_COLOR);
            fillColor = ta.getColor(R.styleable.CircleImageView_fillColor, DEFAULT_FILL_COLOR);
            radius = ta.getDimension(R.styleable.CircleImageView_radius, 0);
            ta.recycle();
        }
    }

    /**
     * Returns the stroke width in pixels.
     *
     * @return the stroke width in pixels.
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Sets the stroke width in pixels.
     *
     * @param strokeWidth the stroke width in pixels.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Returns the color of the stroke around the circle.
     *
     * @return the circle stroke color.
     */
    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * Sets the color of the stroke around the circle.
     *
     * @param strokeColor the circle stroke color.
     */
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * Returns the color of the inside of the circle.
     *
     * @return the circle fill color.
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Sets the color of the inside of the circle.
     *
     * @param fillColor the circle fill color.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Returns the circle radius in pixels, excluding stroke width. By default this is 0, which means
     * that the circle will be sized so that the image fits inside it.
     *
     * @return the circle radius in pixels, excluding stroke width.
     */
    public float getRadius() {
        return radius;
    }

    /**
     * Sets the circle radius in pixels, excluding stroke width. By default this is 0, which means
     * that the circle will be sized so that the image fits inside it.
     *
     * @param radius the circle radius in pixels, excluding stroke width.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable img = getDrawable();
        int prefSize = 0;

        // The half-size is either the fixed radius plus the outer half of the stroke, or half the
        // padded image's diagonal plus a full stroke, which is how far the circle built in
        // updateDrawProps reaches; with neither, the preference is 0.
        if (radius != 0 || img != null) {
            double circlePrefSize;
            if (radius != 0) {
                // Radius 20 with a 2px stroke gives ceil(21) = 21, so a 42px square.
                circlePrefSize = Math.ceil(radius + strokeWidth / 2);
            } else {
                float imgWidth = getPaddingLeft() + getPaddingRight() +
                        img.getIntrinsicWidth();
                float imgHeight = getPaddingTop() + getPaddingBottom() +
                        img.getIntrinsicHeight();

                float halfWidth = imgWidth / 2;
                float halfHeight = imgHeight / 2;
                // A 24x24 image without padding and a 2px stroke gives sqrt(144+144)+2 = 18.97,
                // rounded up to 19, so a 38px square.
                circlePrefSize = Math.ceil(Math.sqrt(halfWidth * halfWidth +
                        halfHeight * halfHeight) + strokeWidth);
            }

            prefSize = (int)circlePrefSize * 2;
        }

        int w;
        int reqWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredWidth = MeasureSpec.getMode(widthMeasureSpec);
        // Both axes follow the same rule: UNSPECIFIED, or an AT_MOST limit above the preference,
        // takes the preference; otherwise the parent's size is used.
        if (measuredWidth == MeasureSpec.UNSPECIFIED ||
                (measuredWidth == MeasureSpec.AT_MOST && prefSize < reqWidth)) {
            w = prefSize;
        } else {
            w = reqWidth;
        }

        int h;
        int reqHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredHeight = MeasureSpec.getMode(heightMeasureSpec);
        if (measuredHeight == MeasureSpec.UNSPECIFIED ||
                (measuredHeight == MeasureSpec.AT_MOST && prefSize < reqHeight)) {
            h = prefSize;
        } else {
            h = reqHeight;
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawPropsNeedsUpdate()) updateDrawProps();

        // Zero only when no radius is set and there is no drawable.
        if (circleRadius != 0) {
            canvas.drawCircle(circleX, circleY, circleRadius, circleFillPaint);
            canvas.drawCircle(circleX, circleY, circleRadius, circleStrokePaint);
        }

        Drawable img = getDrawable();
        if (img != null) {
            // Bounds are applied on every draw because this onDraw places the drawable itself
            // instead of leaving it to the superclass.
            img.setBounds(imgBounds);
            img.draw(canvas);
        }
    }

    private void updateDrawProps() {
        createDrawInputs();
        Drawable img = getDrawable();
        imgBounds = null;
        // Starts from the fixed radius; only the image branch replaces it, and only when radius is
        // 0.
        circleRadius = radius;

        if (img != null) {
            int outerWidth = getPaddingLeft() + getPaddingRight() +
                    img.getIntrinsicWidth();
            int outerHeight = getPaddingTop() + getPaddingBottom() +
                    img.getIntrinsicHeight();

            // Centres the padded image block in the view using integer division, so a 41px view
            // and a 24px block give a left of 8.
            int outerLeft = (getWidth() - outerWidth) / 2;
            int outerTop = (getHeight() - outerHeight) / 2;

            Rect rect = new Rect(outerLeft, outerTop, outerLeft + outerWidth,
                    outerTop + outerHeight);

            // Padding is applied inside the block, so unequal left and right padding moves the
            // image away from the circle's centre.
            float imgLeft = rect.left + getPaddingLeft();
            float imgTop = rect.top + getPaddingTop();
            imgBounds = new Rect(Math.round(imgLeft), Math.round(imgTop),
                    Math.round(imgLeft + img.getIntrinsicWidth()),
                    Math.round(imgTop + img.getIntrinsicHeight()));

            // The circle is centred on the padded block, not on the bare image.
            circleX = rect.left + rect.width() / 2.0f;
            circleY = rect.top + rect.height() / 2.0f;

            if (radius == 0) {
                float halfWidth = outerWidth / 2.0f;
                float halfHeight = outerHeight / 2.0f;
                // Adding half a stroke puts the block's corners on the stroke's inner edge; the
                // 24x24 example gives 16.97 + 1 = 17.97.
                circleRadius = (float)Math.sqrt(halfWidth * halfWidth +
                        halfHeight * halfHeight) + strokeWidth / 2;
            }
        } else {
            // Without a drawable the circle is centred in the view at the fixed radius.
            circleX = getWidth() / 2.0f;
            circleY = getHeight() / 2.0f;
        }

        // New paints on each rebuild pick up the current colours and stroke width.
        circleFillPaint = new Paint();
        circleFillPaint.setAntiAlias(true);
        circleFillPaint.setColor(fillColor);
        circleFillPaint.setStyle(Paint.Style.FILL);

        circleStrokePaint = new Paint();
        circleStrokePaint.setAntiAlias(true);
        circleStrokePaint.setColor(strokeColor);
        circleStrokePaint.setStrokeWidth(strokeWidth);
        circleStrokePaint.setStyle(Paint.Style.STROKE);
    }

    private void createDrawInputs() {
        drawInputs = new DrawInputs();
        // Left and top are always 0, so the check compares only right and bottom with the current
        // width and height.
        drawInputs.rect = new Rect(0, 0, getWidth(), getHeight());
        drawInputs.paddingLeft = getPaddingLeft();
        drawInputs.paddingTop = getPaddingTop();
        drawInputs.paddingRight = getPaddingRight();
        drawInputs.paddingBottom = getPaddingBottom();
        drawInputs.strokeWidth = strokeWidth;
        drawInputs.strokeColor = strokeColor;
        drawInputs.fillColor = fillColor;
        drawInputs.radius = radius;
        drawInputs.image = getDrawable();
    }

    /**
     * Any change in size, padding, stroke, colours, radius or drawable forces a rebuild; floats
     * are compared exactly with Float.compare and the drawable by reference.
     */
    private boolean drawPropsNeedsUpdate() {
        if (drawInputs == null) return true;
        if (drawInputs.rect.right != getWidth()) return true;
        if (drawInputs.rect.bottom != getHeight()) return true;
        if (drawInputs.paddingLeft != getPaddingLeft()) return true;
        if (drawInputs.paddingTop != getPaddingTop()) return true;
        if (drawInputs.paddingRight != getPaddingRight()) return true;
        if (drawInputs.paddingBottom != getPaddingBottom()) return true;
        if (Float.compare(drawInputs.strokeWidth, strokeWidth) != 0) return true;
        if (drawInputs.strokeColor != strokeColor) return true;
        if (drawInputs.fillColor != fillColor) return true;
        if (Float.compare(drawInputs.radius, radius) != 0) return true;
        if (drawInputs.image != getDrawable()) return true;
        return false;
    }

    /**
     * Inputs used by the last rebuild.
     */
    private class DrawInputs {
        public Rect rect;
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public float strokeWidth;
        public int strokeColor;
        public int fillColor;
        public float radius;
        public Drawable image;
    }
}
