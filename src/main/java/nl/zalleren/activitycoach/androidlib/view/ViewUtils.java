package nl.zalleren.activitycoach.androidlib.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import eu.woolplatform.utils.ReflectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewUtils {
	/**
	 * Determines the measured width and height for the specified measure specs given the intended
	 * width and height. If a spec is EXACTLY, its size is used. If it is AT_MOST, the intended
	 * dimension is used, but not larger than the spec size. If it is UNSPECIFIED, the intended
	 * dimension is used.
	 * 
	 * @param widthMeasureSpec the width measure spec
	 * @param heightMeasureSpec the height measure spec
	 * @param width the intended width
	 * @param height the intended height
	 * @param outMeasured the rect that receives the resulting width and height
	 */
	public static void onMeasure(int widthMeasureSpec, int heightMeasureSpec, int width,
			int height, Rect outMeasured) {
		// Width and height are resolved the same way, each from its own spec and intended size.
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);
		int w;
		if (mode == MeasureSpec.EXACTLY) {
			w = specSize;
		} else if (mode == MeasureSpec.AT_MOST) {
			// AT_MOST takes the smaller of the intended size and the spec size. For example,
			// intended 300 with AT_MOST 200 gives 200, and intended 150 gives 150.
			if (width < specSize) {
				w = width;
			} else {
				w = specSize;
			}
		} else {
			// UNSPECIFIED ignores the spec size completely.
			w = width;
		}
		
		mode = MeasureSpec.getMode(heightMeasureSpec);
		specSize = MeasureSpec.getSize(heightMeasureSpec);
		int h;
		if (mode == MeasureSpec.EXACTLY) {
			h = specSize;
		} else if (mode == MeasureSpec.AT_MOST) {
			if (height < specSize) {
				h = height;
			} else {
				h = specSize;
			}
		} else {
			h = height;
		}
		
		// The result is placed at origin 0,0, so outMeasured.width() and height() return w and h.
		outMeasured.set(0, 0, w, h);
	}

	/**
	 * Measures a content view. The view's layout params are taken into account.
	 * 
	 * @param contentView the view to measure
	 * @param desiredWidth the width to use if the layout width is MATCH_PARENT, or null to leave
	 *                     the width unspecified
     * @param desiredHeight the height to use if the layout height is MATCH_PARENT, or null to leave
     *                      the height unspecified
	 * @param widthSpecs if not null, the exact width to use
	 * @param heightSpecs if not null, the exact height to use
     */
	public static void measureView(View contentView, Integer desiredWidth, Integer desiredHeight,
								   Integer widthSpecs, Integer heightSpecs) {
		// The view must already have layout params, because p.width and p.height are read without
		// a null check.
		ViewGroup.LayoutParams p = contentView.getLayoutParams();

		int widthMeasureSpec;
		// An explicit size overrides the layout params and is always applied as EXACTLY.
		if (widthSpecs != null) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecs,
					MeasureSpec.EXACTLY);
		} else {
			if (p.width == ViewGroup.LayoutParams.MATCH_PARENT) {
				if (desiredWidth == null) {
					// MATCH_PARENT with no desired width is measured like WRAP_CONTENT.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				} else {
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth,
							MeasureSpec.EXACTLY);
				}
			} else if (p.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else {
				// Any other layout width is taken as a fixed pixel size.
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(p.width, MeasureSpec.EXACTLY);
			}
		}

        int heightMeasureSpec;
		if (heightSpecs != null) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecs,
					MeasureSpec.EXACTLY);
		} else {
			if (p.height == ViewGroup.LayoutParams.MATCH_PARENT) {
				if (desiredHeight == null) {
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				} else {
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight,
							MeasureSpec.EXACTLY);
				}
			} else if (p.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(p.height,
                        MeasureSpec.EXACTLY);
			}
		}

		contentView.measure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Measures from the layout params and desired sizes only, with no forced exact size.
	 */
	public static void measureView(View contentView, Integer desiredWidth, Integer desiredHeight) {
		measureView(contentView, desiredWidth, desiredHeight, null, null);
	}

	/**
	 * Only MarginLayoutParams carry margins; any other params, or none, count as zero margin.
	 */
	public static int getMeasuredWidthWithMargin(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
			return child.getMeasuredWidth() + marginParams.leftMargin + marginParams.rightMargin;
		} else {
			return child.getMeasuredWidth();
		}
	}

	public static int getMeasuredHeightWithMargin(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
			return child.getMeasuredHeight() + marginParams.topMargin + marginParams.bottomMargin;
		} else {
			return child.getMeasuredHeight();
		}
	}

	/**
	 * Returns 0 when the layout params are not MarginLayoutParams, which includes having no
	 * params.
	 */
	public static int getMarginLeft(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			return ((ViewGroup.MarginLayoutParams) params).leftMargin;
		} else {
			return 0;
		}
	}

	public static int getMarginTop(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			return ((ViewGroup.MarginLayoutParams) params).topMargin;
		} else {
			return 0;
		}
	}

	public static int getMarginRight(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			return ((ViewGroup.MarginLayoutParams) params).rightMargin;
		} else {
			return 0;
		}
	}

	public static int getMarginBottom(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			return ((ViewGroup.MarginLayoutParams) params).bottomMargin;
		} else {
			return 0;
		}
	}

	/**
	 * Keeps drawableState in order, including any duplicates it already has, then appends the new
	 * states in order. A value is skipped if it is already present, even when it was added earlier
	 * in the same call. For example, {1,2} plus {2,3,3} gives {1,2,3}.
	 */
	public static int[] addDrawableState(int[] drawableState, int[] addedState) {
		List<Integer> arr = new ArrayList<>();
		for (int state : drawableState) {
			arr.add(state);
		}
		for (int state : addedState) {
			if (!arr.contains(state)) {
				arr.add(state);
			}
		}
		int[] result = new int[arr.size()];
		for (int i=0; i<result.length; i++) {
			result[i] = arr.get(i);
		}
		return result;
	}

	public static int[] removeDrawableState(int[] drawableState, int[] removedState) {
		List<Integer> arr = new ArrayList<>();
		for (int state : drawableState) {
			arr.add(state);
		}
		for (int state : removedState) {
			// Integer.valueOf selects remove(Object) rather than remove(int index). Each entry
			// removes only the first matching occurrence, so {1,2,1} minus {1} gives {2,1}.
			arr.remove(Integer.valueOf(state));
		}
		int[] result = new int[arr.size()];
		for (int i=0; i<result.length; i++) {
			result[i] = arr.get(i);
		}
		return result;
	}
	
	/**
	 * Touches on the label are forwarded to radioButton, so tapping the label acts like tapping
	 * the button.
	 */
	public static void setRadioButtonLabel(View labelView, final CompoundButton radioButton) {
		// set empty click handler so label can receive touch
		labelView.setOnClickListener(v -> {});
		// The listener returns false, so the label still handles the touch itself.
		labelView.setOnTouchListener((view, event) -> onRadioLabelTouch(radioButton, event));
	}
	
	private static boolean onRadioLabelTouch(CompoundButton radioButton, MotionEvent event) {
		// Only these actions are forwarded. Moves and all other actions are ignored.
		List<Integer> treatedActions = new ArrayList<Integer>(Arrays.asList(
				MotionEvent.ACTION_CANCEL,
				MotionEvent.ACTION_DOWN,
				MotionEvent.ACTION_HOVER_ENTER, 
				MotionEvent.ACTION_HOVER_EXIT,
				MotionEvent.ACTION_OUTSIDE,
				MotionEvent.ACTION_UP));
		if (!treatedActions.contains(event.getAction())) {
			return false;
		}
		// The copy is placed at 0,0, the button's own top-left corner. The button therefore sees
		// the touch inside its bounds wherever the label was touched.
		MotionEvent copy = MotionEvent.obtain(
				event.getDownTime(), 
				event.getEventTime(), 
				event.getAction(), 
				0, 
				0,
				event.getMetaState());
		radioButton.dispatchTouchEvent(copy);
		copy.recycle();
		return false;
	}

	/**
	 * Returns the integer value of the resource of a view, specified by class (i.e. R.id, R.layout)
	 * and its name. This uses reflection to determine the id. Therefore, if this method is to be
	 * used often, it is best to call it only once (i.e. during initialization) and store the id for
	 * later use.
	 * 
	 * @param resourceClass the class of the resource
	 * @param resourceName the name of the resource to determine
	 * @return the integer value of the resource
	 * @throws RuntimeException if no resource with the specified name exists
	 */
	public static int findResourceId(Class<?> resourceClass, String resourceName) {
		return findResourceIdValue(resourceClass, Integer.class, resourceName);
	}

	/**
	 * Returns the value of the resource for a view, specified by class (i.e. R.id, R.layout)
	 * and its name. This uses reflection to determine the value. Therefore, if this method is to
	 * be used often, it is best to call it only once (i.e. during initialization) and store the
	 * value for later use.
	 *
	 * @param resourceClass the class of the resource
	 * @param valueType the type of the resource value
	 * @param resourceName the name of the resource to determine
	 * @return the value of the resource
	 * @throws RuntimeException if no resource with the specified name exists
	 */
	public static <T> T findResourceIdValue(Class<?> resourceClass, Class<T> valueType,
											String resourceName) {
		try {
			// A missing field is rethrown as an unchecked RuntimeException that names the resource
			// and the class.
			return ReflectionUtils.getStaticField(resourceClass, valueType, resourceName);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(String.format("Resource ID \"%s\" not found in class %s",
					resourceName, resourceClass.getName()));
		}
	}
}
