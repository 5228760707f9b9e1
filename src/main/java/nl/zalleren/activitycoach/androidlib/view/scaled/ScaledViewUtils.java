package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.SimpleSAXParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.xml.ScaledDrawableSAXHandler;

import org.xml.sax.InputSource;

/**
 * The display width will be normalized to the standard density-independent
 * pixel width. Sizes are expressed in points of {@link
 * TypedValue#COMPLEX_UNIT_DIP} using the standard density.
 */
public class ScaledViewUtils {
	/**
	 * Reference width in dp. One scaled unit equals 1 dp on a portrait screen 360 dp wide whose
	 * height is at least 16/9 of its width.
	 */
	public static final int NORM_SCREEN_WIDTH = 360;

	public static final float DEFAULT_ASPECT_RATIO = 16.0f / 9.0f;

	private Context context;
	/**
	 * The display size in points of {@link TypedValue#COMPLEX_UNIT_DIP}.
	 */
	private PointF displaySizeDp;

	/**
	 * Constructs a size scaler for the current screen. If the device changes
	 * orientation or display size a new instance needs to be constructed.
	 *
	 * @param context the context
	 */
	public ScaledViewUtils(Context context) {
		this.context = context;

		// getRealSize includes system bars, so the sizes depend on the full display and not the
		// app window. The values are captured once per instance.
		WindowManager wm = (WindowManager)context.getSystemService(
				Context.WINDOW_SERVICE);
		Point realSizePx = new Point();
		wm.getDefaultDisplay().getRealSize(realSizePx);
		DisplayMetrics dMetrics = context.getResources().getDisplayMetrics();
		displaySizeDp = new PointF(realSizePx.x / dMetrics.density,
				realSizePx.y / dMetrics.density);
	}

	/**
	 * Converts a size with scaled units (standard normalized screen dp; see
	 * {@link #NORM_SCREEN_WIDTH}) to pixels of {@link
	 * TypedValue#COMPLEX_UNIT_PX}.
	 *
	 * @param scaledSize the scaled size
	 * @return the size as pixels
	 */
	public float sizeScaledToPx(float scaledSize) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: 1080 x 2340 px at density 3 is 360 x 780 dp, so 16 scaled units = 16 * 360 /
		// 360 * 3 = 48 px.
		return scaledSize * getScreenWidthDp() / NORM_SCREEN_WIDTH *
				metrics.density;
	}

	/**
	 * Converts a size in pixels of {@link TypedValue#COMPLEX_UNIT_PX} to scaled
	 * units (standard normalized screen dp; see {@link #NORM_SCREEN_WIDTH}).
	 *
	 * @param sizePx the pixels size
	 * @return the scaled size
	 */
	public float sizePxToScaled(float sizePx) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return sizePx / metrics.density * NORM_SCREEN_WIDTH /
				getScreenWidthDp();
	}

	private float getScreenWidthDp() {
		// Screens relatively wider than 16:9 (height/width < 1.78), including any landscape
		// screen, are treated as if their height fixed the width. For example, 800 x 1280 dp gives
		// 1280 / 1.78 = 720 dp, and landscape 780 x 360 dp gives about 202 dp.
		if (displaySizeDp.y / displaySizeDp.x >= DEFAULT_ASPECT_RATIO) {
			// The width is the limiting factor
			return displaySizeDp.x;
		}
		return displaySizeDp.y / DEFAULT_ASPECT_RATIO;
	}

	/**
	 * Converts drawable pixels to scaled screen units.
	 *
	 * @param sizeResPx the resource size
	 * @return the scaled screen size
	 */
	public float sizeResPxToScaled(float sizeResPx) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Divides by density only, so a resource dimension in dp maps one-to-one to scaled units.
		return sizeResPx / metrics.density;
	}

	/**
	 * Converts scaled screen units to drawable pixels.
	 *
	 * @param sizeScaled the scaled screen size
	 * @return the drawable size
	 */
	public float sizeScaledToResPx(float sizeScaled) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return sizeScaled * metrics.density;
	}

	/**
	 * Multiplies a size (pixels) used in drawable resources with a factor, so
	 * that it results in the pixels size that should be used on screen for the
	 * current screen dimensions and density.
	 *
	 * @param sizePx the pixels size
	 * @return the multiplied pixels size
	 */
	public float sizeResPxToScreenPx(float sizePx) {
		// Example: 48 px at density 3 is 16 scaled units. On a screen counted as 720 dp wide, that
		// gives 32 dp, which is 96 px.
		return sizeScaledToPx(sizeResPxToScaled(sizePx));
	}

	/**
	 * Divides a size (pixels) used on screen by a factor, so that it results in
	 * the drawable pixels size for the current screen dimensions and density.
	 *
	 * @param sizePx the pixels size
	 * @return the drawable pixels size
	 */
	public float sizeScreenPxToResPx(float sizePx) {
		return sizeScaledToResPx(sizePxToScaled(sizePx));
	}

	/**
	 * Measures the view size that is constrained by the layout parameters and
	 * the specified default sizes. If the view has <code>wrap_content</code> as
	 * width and/or height then the size is unspecified. If the view has
	 * <code>match_parent</code> as width and/or height then the default sizes
	 * are used if available. If the view has a fixed width and/or height then
	 * the scaled value is used.
	 *
	 * @param view          the view
	 * @param defaultWidth  the default width for <code>match_parent</code>, or
	 *                      null if not available
	 * @param defaultHeight the default height for <code>match_parent</code>,
	 *                      or null if not available
	 * @param fixedWidth    the fixed width in pixels, or null if not available;
	 *                      if available it is used instead of the layout width
	 *                      parameters (also not <code>wrap_content</code>)
	 * @param fixedHeight   the fixed height in pixels, or null if not
	 *                      available; if available it is used instead of the
	 *                      layout height parameters (also not
	 *                      <code>wrap_content</code>)
	 * @param requestLayout true if the view should only be measured when a
	 *                      specified size differs from the measured size
	 */
	public void measureView(View view, Integer defaultWidth,
							Integer defaultHeight, Integer fixedWidth,
							Integer fixedHeight, boolean requestLayout) {
		ViewGroup.LayoutParams layParams = view.getLayoutParams();
		int widthMode;
		int width;
		// A fixed size wins over the layout parameters, even wrap_content.
		if (fixedWidth != null) {
			width = fixedWidth;
			widthMode = View.MeasureSpec.EXACTLY;
		} else if (layParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
			if (defaultWidth != null) {
				width = defaultWidth;
				widthMode = View.MeasureSpec.EXACTLY;
			} else {
				width = 0;
				// UNSPECIFIED lets the view pick its own size.
				widthMode = View.MeasureSpec.UNSPECIFIED;
			}
		} else if (layParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			width = 0;
			widthMode = View.MeasureSpec.UNSPECIFIED;
		} else {
			// Explicit layout sizes are treated as resource pixels and scaled to this screen.
			width = Math.round(sizeResPxToScreenPx(layParams.width));
			widthMode = View.MeasureSpec.EXACTLY;
		}

		int heightMode;
		int height;
		if (fixedHeight != null) {
			height = fixedHeight;
			heightMode = View.MeasureSpec.EXACTLY;
		} else if (layParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			if (defaultHeight != null) {
				height = defaultHeight;
				heightMode = View.MeasureSpec.EXACTLY;
			} else {
				height = 0;
				heightMode = View.MeasureSpec.UNSPECIFIED;
			}
		} else if (layParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			height = 0;
			heightMode = View.MeasureSpec.UNSPECIFIED;
		} else {
			height = Math.round(sizeResPxToScreenPx(layParams.height));
			heightMode = View.MeasureSpec.EXACTLY;
		}

		// Each dimension is checked separately, but if either one needs it, both are measured
		// again together.
		boolean measureWidth = needsMeasure(requestLayout, widthMode, width,
				view.getMeasuredWidth());
		boolean measureHeight = needsMeasure(requestLayout, heightMode, height,
				view.getMeasuredHeight());
		if (measureWidth || measureHeight) {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
					View.MeasureSpec.makeMeasureSpec(height, heightMode));
		}
	}

	private boolean needsMeasure(boolean requestLayout, int sizeMode,
			int size, int measuredSize) {
		// Without requestLayout the view is always measured. With it, an UNSPECIFIED dimension
		// never forces a new measure, and a specified dimension forces one only if it differs from
		// the current measured size.
		if (!requestLayout) return true;
		if (sizeMode == View.MeasureSpec.UNSPECIFIED) return false;
		return size != measuredSize;
	}

	/**
	 * Returns the measured width of the view plus the left and right margins.
	 * The view may first need to be measured; see {@link #measureView}.
	 *
	 * @param view the view
	 * @return the measured width of the view plus the left and right margins
	 */
	public int getMeasuredWidthWithMargin(View view) {
		return view.getMeasuredWidth() + getMarginLeft(view) +
				getMarginRight(view);
	}

	/**
	 * Returns the measured height of the view plus the top and bottom margins.
	 * The view may first need to be measured; see {@link #measureView}.
	 *
	 * @param view the view
	 * @return the measured height of the view plus the top and bottom margins
	 */
	public int getMeasuredHeightWithMargin(View view) {
		return view.getMeasuredHeight() + getMarginTop(view) +
				getMarginBottom(view);
	}

	/**
	 * Returns the left margin of the view. If the view doesn't have margin
	 * layout parameters then the return value is 0.
	 *
	 * @param view the view to check
	 * @return the left margin of the view or 0
	 */
	public int getMarginLeft(View view) {
		ViewGroup.LayoutParams layParams = view.getLayoutParams();
		if (!(layParams instanceof ViewGroup.MarginLayoutParams)) return 0;
		ViewGroup.MarginLayoutParams groupParam =
				(ViewGroup.MarginLayoutParams)layParams;
		// The raw margin is treated as resource pixels, so the result is the scaled margin and can
		// differ from leftMargin.
		return Math.round(sizeResPxToScreenPx(groupParam.leftMargin));
	}

	/**
	 * Returns the top margin of the view. If the view doesn't have margin
	 * layout parameters then the return value is 0.
	 *
	 * @param view the view to check
	 * @return the top margin of the view or 0
	 */
	public int getMarginTop(View view) {
		ViewGroup.LayoutParams layParams = view.getLayoutParams();
		if (!(layParams instanceof ViewGroup.MarginLayoutParams)) return 0;
		ViewGroup.MarginLayoutParams groupParam =
				(ViewGroup.MarginLayoutParams)layParams;
		return Math.round(sizeResPxToScreenPx(groupParam.topMargin));
	}

	/**
	 * Returns the right margin of the view. If the view doesn't have margin
	 * layout parameters then the return value is 0.
	 *
	 * @param view the view to check
	 * @return the right margin of the view or 0
	 */
	public int getMarginRight(View view) {
		ViewGroup.LayoutParams layParams = view.getLayoutParams();
		if (!(layParams instanceof ViewGroup.MarginLayoutParams)) return 0;
		ViewGroup.MarginLayoutParams groupParam =
				(ViewGroup.MarginLayoutParams)layParams;
		return Math.round(sizeResPxToScreenPx(groupParam.rightMargin));
	}

	/**
	 * Returns the bottom margin of the view. If the view doesn't have margin
	 * layout parameters then the return value is 0.
	 *
	 * @param view the view to check
	 * @return the bottom margin of the view or 0
	 */
	public int getMarginBottom(View view) {
		ViewGroup.LayoutParams layParams = view.getLayoutParams();
		if (!(layParams instanceof ViewGroup.MarginLayoutParams)) return 0;
		ViewGroup.MarginLayoutParams groupParam =
				(ViewGroup.MarginLayoutParams)layParams;
		return Math.round(sizeResPxToScreenPx(groupParam.bottomMargin));
	}

	/**
	 * Reads an XML drawable resource and converts the pixels sizes that are
	 * used in the drawable resource to the amount of pixels that resolve to the
	 * current screen size and density.
	 *
	 * @param drawableId the XML drawable resource ID
	 * @return the updated drawable
	 * @throws RuntimeException if the drawable resource could not be retrieved
	 *                          or parsed
	 */
	public Drawable getScaledDrawable(int drawableId)
			throws RuntimeException {
		Resources res = context.getResources();
		// try-with-resources closes the reader whether parsing succeeds or fails. Parse and read
		// failures are both rethrown unchecked with the cause attached.
		try (Reader reader = new InputStreamReader(res.openRawResource(
				drawableId), StandardCharsets.UTF_8)) {
			// Parse the raw XML of the resource
			SimpleSAXParser<Drawable> saxParser =
					new SimpleSAXParser<>(new ScaledDrawableSAXHandler(
							context));
			return saxParser.parse(new InputSource(reader));
		} catch (ParseException e) {
			throw new RuntimeException("Failed to parse drawable resource: " +
					e.getMessage(), e);
		} catch (IOException e) {
			throw new RuntimeException("Failed to read raw resource: " +
					e.getMessage(), e);
		}
	}

	/**
	 * Initializes the padding with scaled padding attributes in the specified
	 * XML attributes. Padding can be set by the user using {@link
	 * View#setPadding(int, int, int, int)}, {@link
	 * View#setPaddingRelative(int, int, int, int)}, etc. This method is meant
	 * to be called from the constructor classes that take AttributeSet as
	 * parameter.
	 *
	 * @param target the target view
	 * @param prefix the prefix for the resource names in the attribute set; to
	 *               find an attribute with a specific name, use
	 *               STYLE_NAME_scaledPadding or STYLE_NAME_scaledPaddingLeft,
	 *               where STYLE_NAME is the prefix; each prefix must have a
	 *               corresponding R.styleable.STYLE_NAME definition array
	 * @param attrs  the attributes
	 */
	@SuppressWarnings({"RedundantSuppression", "unchecked", "rawtypes"})
	public void initScaledPadding(View target, String prefix,
								  AttributeSet attrs) {
		// Styleable arrays and indices are looked up by name through the prefix. The prefix must
		// match an R.styleable array that declares the five scaledPadding attributes.
		int[] attrArray = ViewUtils.findResourceIdValue(R.styleable.class,
				int[].class, prefix);
		int scaledPaddingAttr = ViewUtils.findResourceId(R.styleable.class,
				prefix + "_scaledPadding");
		int scaledPaddingLeftAttr = ViewUtils.findResourceId(
				R.styleable.class, prefix + "_scaledPaddingLeft");
		int scaledPaddingTopAttr = ViewUtils.findResourceId(R.styleable.class,
				prefix + "_scaledPaddingTop");
		int scaledPaddingRightAttr = ViewUtils.findResourceId(
				R.styleable.class, prefix + "_scaledPaddingRight");
		int scaledPaddingBottomAttr = ViewUtils.findResourceId(
				R.styleable.class, prefix + "_scaledPaddingBottom");
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				attrArray, 0, 0);

		Integer allSides = null;
		// Order is left, top, right, bottom, matching setPadding. Null means no value was set for
		// that side.
		Integer[] forSides = new Integer[4];
		Arrays.fill(forSides, null);
		for (int i=0; i<a.getIndexCount(); i++) {
			int attrIndex = a.getIndex(i);
			if (attrIndex == scaledPaddingAttr) {
				allSides = readSizePxInt(a, attrIndex);
			} else if (attrIndex == scaledPaddingLeftAttr) {
				forSides[0] = readSizePxInt(a, attrIndex);
			} else if (attrIndex == scaledPaddingTopAttr) {
				forSides[1] = readSizePxInt(a, attrIndex);
			} else if (attrIndex == scaledPaddingRightAttr) {
				forSides[2] = readSizePxInt(a, attrIndex);
			} else if (attrIndex == scaledPaddingBottomAttr) {
				forSides[3] = readSizePxInt(a, attrIndex);
			}
		}
		a.recycle();
		int[] sidePadding;
		// Without scaledPadding, any padding the view already has, for example from
		// android:padding, is kept as the base.
		if (allSides == null) {
			// Use current padding
			sidePadding = new int[] {target.getPaddingLeft(),
					target.getPaddingTop(), target.getPaddingRight(),
					target.getPaddingBottom()};
		} else {
			sidePadding = new int[4];
			Arrays.fill(sidePadding, allSides);
		}
		// Side-specific padding overrides the padding for all sides
		for (int i=0; i<forSides.length; i++) {
			if (forSides[i] != null) sidePadding[i] = forSides[i];
		}
		// setPadding uses absolute left and right, so these values apply regardless of layout
		// direction.
		target.setPadding(sidePadding[0], sidePadding[1], sidePadding[2],
				sidePadding[3]);
	}

	/**
	 * Initializes the minimum size with scaled minimum size attributes in the
	 * specified XML attributes. Minimum size can be set by the user using
	 * {@link View#setMinimumWidth(int)}, {@link View#setMinimumHeight(int)},
	 * etc. This method is meant to be called from the constructor classes that
	 * take AttributeSet as parameter.
	 *
	 * @param target the target view
	 * @param prefix the prefix for the resource names in the attribute set; to
	 *               find an attribute with a specific name, use
	 *               STYLE_NAME_scaledMinWidth or STYLE_NAME_scaledMinHeight,
	 *               where STYLE_NAME is the prefix; each prefix must have a
	 *               corresponding R.styleable.STYLE_NAME definition array
	 * @param attrs  the attributes
	 */
	@SuppressWarnings({"RedundantSuppression", "unchecked", "rawtypes"})
	public void initScaledMinSize(View target, String prefix,
								  AttributeSet attrs) {
		int[] attrArray = ViewUtils.findResourceIdValue(R.styleable.class,
				int[].class, prefix);
		// Attributes that are not present leave the current minimum width or height unchanged.
		int scaledMinWidthAttr = ViewUtils.findResourceId(R.styleable.class,
				prefix + "_scaledMinWidth");
		int scaledMinHeightAttr = ViewUtils.findResourceId(R.styleable.class,
				prefix + "_scaledMinHeight");
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				attrArray, 0, 0);

		for (int i=0; i<a.getIndexCount(); i++) {
			int attrIndex = a.getIndex(i);
			if (attrIndex == scaledMinWidthAttr) {
				target.setMinimumWidth(readSizePxInt(a, attrIndex));
			} else if (attrIndex == scaledMinHeightAttr) {
				target.setMinimumHeight(readSizePxInt(a,
						attrIndex));
			}
		}
		a.recycle();
	}

	private int readSizePxInt(TypedArray a, int attrIndex) {
		// Example: "8dp" at density 3 reads as 24 px, which is 8 scaled units, which is 24 px
		// again on a screen counted as 360 dp wide.
		return Math.round(sizeResPxToScreenPx(a.getDimension(attrIndex, 0)));
	}
}
