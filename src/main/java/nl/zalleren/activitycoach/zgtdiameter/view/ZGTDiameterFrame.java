/*
 * Lays out a framed card: a fixed-height coloured header band with a white-tinted icon and a
 * one-line title, with all children stacked in the area below it on a white background. init turns
 * style attributes and resources into paints and pixel geometry once. onMeasure sizes the frame
 * from the wider of header and children. onLayout rebuilds the cached title layout and child
 * rectangle whenever size or title changed, then fits every child to that rectangle. onDraw paints
 * from those cached values, so it relies on onLayout having run first.
 */
package nl.zalleren.activitycoach.zgtdiameter.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import nl.zalleren.activitycoach.zgtdiameter.R;

/**
 * Frame with a header that shows an icon and a title, and the child views
 * below the header.
 */
public class ZGTDiameterFrame extends ViewGroup {
	/**
	 * These are in dp and are multiplied by display density in init; for example a 40 dp header at
	 * density 2 is 80 px.
	 */
	private static final int ELEVATION = 8;
	private static final int HEADER_HEIGHT = 40;
	private static final int ICON_SIZE = 24;

	private Drawable icon = null;
	/**
	 * White-tinted drawable painted in the header; null whenever icon is null.
	 */
	private Drawable tintIcon = null;
	private String title = "";
	private Paint backgroundPaint;
	private Paint titleBackgroundPaint;
	private TextPaint titleTextPaint;
	private final Rect iconRect = new Rect();
	private final Rect childRect = new Rect();
	/**
	 * Width, height and title seen by the last updateDrawLayoutProps, used to skip rebuilding
	 * titleLayout on layout passes where none of them changed.
	 */
	private DrawLayoutInputs drawLayoutInputs = null;

	// Rendering properties
	private int headerHeight;
	private int minorMargin;
	/**
	 * Built in updateDrawLayoutProps during onLayout, so it stays null until the first layout.
	 */
	private StaticLayout titleLayout;
	private int titleLeft;
	private float titleTop;

	public ZGTDiameterFrame(Context context) {
		super(context);
		init(context, null);
	}

	public ZGTDiameterFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ZGTDiameterFrame(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// ViewGroup skips onDraw by default; clearing this flag makes the background and header
		// painting run.
		setWillNotDraw(false);
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.ZGTDiameterFrame, 0, 0);
			// index 1: icon, index 2: title
			setIcon(a.getDrawable(1));
			String titleAttr = a.getString(2);
			// title stays the empty string when the attribute is absent, so it is never null.
			if (titleAttr != null) title = titleAttr;
			a.recycle();
		}
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		// Initialize rendering properties
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStyle(Paint.Style.FILL);
		titleBackgroundPaint = new Paint();
		titleBackgroundPaint.setColor(res.getColor(
				R.color.zgtdiameter_frame_title_background_color));
		titleBackgroundPaint.setStyle(Paint.Style.FILL);
		titleTextPaint = new TextPaint();
		titleTextPaint.setAntiAlias(true);
		titleTextPaint.setColor(res.getColor(
				R.color.zgtdiameter_frame_title_text_color));
		titleTextPaint.setTextSize(res.getDimension(
				R.dimen.zgtdiameter_frame_text_size));
		titleTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		titleTextPaint.setStyle(Paint.Style.FILL);
		headerHeight = Math.round(HEADER_HEIGHT * metrics.density);
		minorMargin = res.getDimensionPixelSize(R.dimen.minor_margin);
		int iconSize = Math.round(ICON_SIZE * metrics.density);
		// Centres the icon vertically in the header: with an 80 px header and a 48 px icon
		// (density 2), iconTop is 16.
		int iconTop = (headerHeight - iconSize) / 2;
		iconRect.set(minorMargin, iconTop, minorMargin + iconSize,
				iconTop + iconSize);
		titleLeft = iconRect.right + res.getDimensionPixelSize(
				R.dimen.major_margin);
		Paint.FontMetrics fm = titleTextPaint.getFontMetrics();
		float titleTextHeight = fm.descent - fm.ascent;
		// Descent minus ascent is the full line height because ascent is negative; halving the
		// leftover space centres one line in the header.
		titleTop = (headerHeight - titleTextHeight) / 2;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Elevation and outlines exist only from API 21, so older devices get a flat frame.
			initSdk21(context, attrs);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initSdk21(Context context, AttributeSet attrs) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		setElevation(ELEVATION * metrics.density);
		setOutlineProvider(ViewOutlineProvider.BOUNDS);
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.ZGTDiameterFrame, 0, 0);
			// index 0: elevation
			setElevation(a.getDimension(0, getElevation()));
			a.recycle();
		}
	}

	/**
	 * Returns the icon which is displayed in the header of this frame.
	 *
	 * @return the icon or null for no icon
	 */
	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Sets the icon which is displayed in the header of this frame.
	 *
	 * @param icon the icon or null for no icon
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
		if (icon == null) {
			tintIcon = null;
		} else {
			// mutate keeps the colour filter from changing other drawables that share the same
			// loaded state; SRC_IN keeps the icon's shape but paints every visible pixel white.
			tintIcon = icon.mutate();
			tintIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// The header needs room for the icon, the margins and the full unwrapped title.
		int headerWidth = titleLeft + (int)Math.ceil(StaticLayout.getDesiredWidth(
				title, titleTextPaint)) + minorMargin;
		int childWidth = 0, childHeight = 0;
		// Despite its name this is the height spec: children get the frame's own width spec and
		// unlimited height, so their natural height decides the frame height.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, childWidthSpec);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			if (width > childWidth) childWidth = width;
			if (height > childHeight) childHeight = height;
		}
		int measuredWidth = childWidth > headerWidth ? childWidth : headerWidth;
		int measuredHeight = headerHeight + childHeight;
		// EXACTLY keeps the given size; AT_MOST shrinks to the content but never exceeds the
		// limit; UNSPECIFIED takes the content size. For example, AT_MOST 500 with content 320
		// gives 320, and content 600 gives 500.
		if (widthMode == MeasureSpec.UNSPECIFIED || (widthMode == MeasureSpec.AT_MOST &&
				measuredWidth < widthSize)) {
			widthSize = measuredWidth;
		}
		if (heightMode == MeasureSpec.UNSPECIFIED || (heightMode == MeasureSpec.AT_MOST &&
				measuredHeight < heightSize)) {
			heightSize = measuredHeight;
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Rebuilding only when width, height or title changed avoids a new StaticLayout on every
		// layout pass, and it refreshes childRect before it is used below.
		if (drawLayoutPropsNeedsUpdate()) {
			updateDrawLayoutProps();
		}
		int childWidthSpec = MeasureSpec.makeMeasureSpec(childRect.width(),
				MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(childRect.height(),
				MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child is measured again to exactly the area below the header, because the final
			// size may differ from what onMeasure reported; all children overlap in that same
			// area.
			child.measure(childWidthSpec, childHeightSpec);
			child.layout(0, headerHeight, getWidth(), getHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Order matters: the white fill goes first, then the header band over its top, then the
		// icon and title on the band.
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		canvas.drawRect(0, 0, getWidth(), headerHeight, titleBackgroundPaint);
		if (tintIcon != null) {
			tintIcon.setBounds(iconRect);
			tintIcon.draw(canvas);
		}
		canvas.save();
		// StaticLayout draws at the canvas origin, so the canvas is shifted to the title position
		// and restored afterwards.
		canvas.translate(titleLeft, titleTop);
		titleLayout.draw(canvas);
		canvas.restore();
	}

	private void updateDrawLayoutProps() {
		// The inputs are recorded first, so drawLayoutPropsNeedsUpdate reports false until width,
		// height or title change again.
		createDrawLayoutInputs();

		// Clamped so the title width below is never negative: width 300, margin 8 and titleLeft 60
		// give 232 px, and a frame narrower than titleLeft plus margin gives 0. The title is then
		// laid out at that width and cut with an ellipsis at the end when it is longer.
		int availableTextWidth = Math.max(titleLeft, getWidth() - minorMargin);
		// Set up clipping rectangle for children
		childRect.set(0, headerHeight, getWidth(), getHeight());
		// Create title layout
		titleLayout = new StaticLayout(title, 0, title.length(), titleTextPaint,
				availableTextWidth - titleLeft,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false,
				TextUtils.TruncateAt.END, availableTextWidth - titleLeft);
	}

	private void createDrawLayoutInputs() {
		if (drawLayoutInputs == null) drawLayoutInputs = new DrawLayoutInputs();
		drawLayoutInputs.width = getWidth();
		drawLayoutInputs.height = getHeight();
		drawLayoutInputs.title = title;
	}

	private boolean drawLayoutPropsNeedsUpdate() {
		if (drawLayoutInputs == null) return true;
		if (drawLayoutInputs.width != getWidth()) return true;
		if (drawLayoutInputs.height != getHeight()) return true;
		// Titles are compared by content, so a new but equal string does not force a rebuild.
		if (!drawLayoutInputs.title.equals(title)) return true;
		return false;
	}

	private class DrawLayoutInputs {
		public int width, height;
		public String title;
	}
}
