/*
 * Draws a square menu icon that can be checked; when checked it shows a filled circle with a white
 * copy of the icon. setIcon builds two drawables from the given icon: one is re-tinted with a
 * project color at each draw, the other is tinted white. setChecked flips the state and, when
 * asked, runs an animator whose value is the circle's radius. onDraw takes one of three paths: the
 * animated reveal while an animator exists, the full circle when checked, or else the plain icon.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class MainMenuIconButton extends View {
    /**
     * Edge length of the icon and diameter of the checked circle, in scaled units.
     */
    private static final float ICON_SIZE = 45f;

    private Paint checkPaint;
    private Drawable defaultIcon;
    private Drawable checkedIcon;
    /**
     * Kept as the caller gave it; only the two drawables built from it are drawn.
     */
    private Drawable icon;
    private boolean checked = false;
    private int iconSize;
    /**
     * Animates between two radii; while non-null, onDraw draws the partial circle.
     */
    private ValueAnimator animator = null;

    private final Rect iconRect = new Rect();
    private final RectF animCheckRect = new RectF();
    private final Path animClipPath = new Path();

    public MainMenuIconButton(Context context) {
        super(context);
        init(context);
    }

    public MainMenuIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MainMenuIconButton(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setBackgroundResource(R.drawable.white_rect_ripple);

        checkPaint = new Paint();
        checkPaint.setAntiAlias(true);
        checkPaint.setStyle(Paint.Style.FILL);

        iconSize = Math.round(new ScaledViewUtils(context)
                .sizeScaledToPx(ICON_SIZE));
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;

        if (icon == null) {
            defaultIcon = null;
            checkedIcon = null;
        } else {
            // Two separate drawables are built from the icon's constant state, one for each
            // appearance.
            defaultIcon = icon.getConstantState().newDrawable();
            checkedIcon = icon.getConstantState().newDrawable();
            checkedIcon.setTint(Color.WHITE);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked, boolean animate) {
        // Setting the current state again does nothing, so a running animation is not restarted.
        if (checked == this.checked) return;
        this.checked = checked;

        if (!animate) {
            // Without animation the running animator is dropped, and onDraw shows the final state
            // directly.
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            return;
        }

        float startRadius;
        float endRadius;
        float fullRadius = iconSize / 2f;
        int speed = 200;
        if (checked) {
            // A reversal starts from the running animator's current radius, so the circle goes on
            // from where it is.
            startRadius = animator == null ? 0 :
                    (float)animator.getAnimatedValue();
            // The duration is proportional to the distance left. With a 45 px icon, fullRadius is
            // 22.5, and reversing at radius 9 takes (22.5 - 9) / 22.5 * 200 = 120 ms.
            int time = Math.round((fullRadius - startRadius) / fullRadius
                    * speed);
            endRadius = fullRadius;

            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            // A zero duration means the circle already has its target size; no animator is made
            // and the plain state is drawn.
            if (time == 0) return;
            animator = ValueAnimator.ofFloat(startRadius, endRadius);
            animator.setDuration(time);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(anim -> invalidate());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Routed to the outer method so that an end callback from an old animator can
                    // be told apart.
                    MainMenuIconButton.this.onAnimationEnd(animation);
                }
            });
            animator.start();
        } else {
            startRadius = animator == null ? fullRadius :
                    (float)animator.getAnimatedValue();
            // Shrinking takes time proportional to the current radius; from radius 9 of 22.5 this
            // is 80 ms.
            int time = Math.round(startRadius / fullRadius * speed);
            endRadius = 0;

            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            if (time == 0) return;
            animator = ValueAnimator.ofFloat(startRadius, endRadius);
            animator.setDuration(time);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(anim -> invalidate());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    MainMenuIconButton.this.onAnimationEnd(animation);
                }
            });
            animator.start();
        }
    }

    private void onAnimationEnd(Animator animation) {
        // Only the current animator is cleared, so the end callback of a canceled or replaced
        // animator cannot drop a newer one.
        if (animation == animator) {
            animator = null;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // On each axis: the icon size when unbounded, the smaller of icon size and limit under
        // AT_MOST, otherwise the exact size.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = iconSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = iconSize < widthSize ? iconSize : widthSize;
        } else {
            width = widthSize;
        }
        int height;
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            height = iconSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = iconSize < heightSize ? iconSize : heightSize;
        } else {
            height = heightSize;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centers a square of iconSize; in a smaller view the offsets go negative and the square
        // overhangs the edges.
        int left = (getWidth() - iconSize) / 2;
        int top = (getHeight() - iconSize) / 2;
        iconRect.set(left, top, left + iconSize, top + iconSize);

        Context context = getContext();
        if (icon != null) {
            defaultIcon.setBounds(iconRect);
            checkedIcon.setBounds(iconRect);
            // The default drawable's tint is refreshed from the project color at each draw; the
            // checked drawable keeps its white tint.
            int color = ProjectViewUtils.getProjectColor(context,
                    "menu_button_icon");
            defaultIcon.setTint(color);
        }
        int color = ProjectViewUtils.getProjectColor(context,
                "menu_button_check");
        checkPaint.setColor(color);

        // The animator takes priority, so the reveal is drawn whatever the checked flag says.
        if (animator != null) {
            drawAnimated(canvas);
        } else if (checked) {
            drawChecked(canvas);
        } else if (icon != null) {
            defaultIcon.draw(canvas);
        }
    }

    private void drawAnimated(Canvas canvas) {
        float cx = iconRect.left + iconSize / 2f;
        float cy = iconRect.top + iconSize / 2f;
        float radius = (float)animator.getAnimatedValue();

        animClipPath.reset();
        // The clip path is the same circle as the filled disc, so the white icon appears only
        // inside it.
        animClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        animCheckRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Drawing order: plain icon, then the colored disc over it, then the white icon clipped to
        // the disc.
        if (icon != null) {
            defaultIcon.draw(canvas);
        }
        canvas.drawCircle(cx, cy, radius, checkPaint);
        if (icon != null) {
            canvas.save();
            canvas.clipPath(animClipPath);
            checkedIcon.draw(canvas);
            canvas.restore();
        }
    }

    private void drawChecked(Canvas canvas) {
        float cx = iconRect.left + iconSize / 2f;
        float cy = iconRect.top + iconSize / 2f;
        // A full circle whose diameter equals the icon size.
        canvas.drawCircle(cx, cy, iconSize / 2f, checkPaint);
        if (icon != null) {
            checkedIcon.draw(canvas);
        }
    }
}
