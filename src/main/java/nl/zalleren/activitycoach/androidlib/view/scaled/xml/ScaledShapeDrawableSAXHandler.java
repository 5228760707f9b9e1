/*
 * Builds a GradientDrawable from a "shape" root and its direct children "solid", "stroke" and
 * "corners". Each child is applied to the drawable as soon as its start tag is read, and end and
 * character events are ignored. The root check runs first and creates the drawable that the child
 * handlers then modify. Radii and stroke width are turned from pixels back into dp, then passed
 * through ScaledViewUtils.sizeScaledToPx. Unknown names, and elements more than one level deep,
 * raise ParseException.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.xml;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;

import eu.woolplatform.utils.exception.ParseException;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

import org.xml.sax.Attributes;

/**
 * SAX event handler that reads a scaled <code>shape</code> drawable resource and
 * returns a scaled {@link Drawable} object.
 */
public class ScaledShapeDrawableSAXHandler extends
		AbstractResourceSAXHandler<Drawable> {
	private int rootSize = -1;
	private GradientDrawable drawable = null;
	private Context context;
	private ScaledViewUtils scaleUtils;

	public ScaledShapeDrawableSAXHandler(Context context) {
		super(context);
		this.context = context;
		this.scaleUtils = new ScaledViewUtils(context);
	}

	@Override
	public void startElement(String name, Attributes attrs,
			List<String> path) throws ParseException {
		// The first element's depth marks the root, so this handler works whether it is used alone
		// or nested under another handler.
		if (rootSize == -1) rootSize = path.size();
		if (path.size() == rootSize) {
			if (!name.equals("shape")) {
				throw new ParseException("Expected element \"shape\", found: " +
						name);
			}
			startShape(attrs);
		}
		else if (path.size() == rootSize+1) {
			switch (name) {
				case "solid":
					startSolid(attrs);
					break;
				case "stroke":
					startStroke(attrs);
					break;
				case "corners":
					startCorners(attrs);
					break;
				default:
					throw new ParseException("Unknown element: " + name);
			}
		}
		else {
			throw new ParseException("Unexpected element: " + name);
		}
	}

	private void startShape(Attributes attrs)
			throws ParseException {
		drawable = new GradientDrawable();
		// The value must be one of the four shape names below; any other value is rejected.
		String shape = readAttribute(attrs, "shape");
		switch (shape) {
			case "rectangle":
				drawable.setShape(GradientDrawable.RECTANGLE);
				break;
			case "oval":
				drawable.setShape(GradientDrawable.OVAL);
				break;
			case "line":
				drawable.setShape(GradientDrawable.LINE);
				break;
			case "ring":
				drawable.setShape(GradientDrawable.RING);
				break;
			default:
				throw new ParseException("Unknown shape: " + shape);
		}
	}

	/**
	 * Every attribute must be a known radius; all are scaled. Example: radius scaling to 4 and
	 * topLeftRadius to 8 sets a uniform radius of 4, then per-corner radii with top-left 8 and the
	 * other three 4. Without "radius", unspecified corners get 0.
	 */
	private void startCorners(Attributes attrs) throws ParseException {
		Float radius = null;
		Float topLeftRadius = null;
		Float topRightRadius = null;
		Float bottomLeftRadius = null;
		Float bottomRightRadius = null;
		for (int i=0; i<attrs.getLength(); i++) {
			String name = attrs.getLocalName(i);
			switch (name) {
				case "radius":
					radius = readScaledDimensionAttribute(attrs, name);
					break;
				case "topLeftRadius":
					topLeftRadius = readScaledDimensionAttribute(attrs, name);
					break;
				case "topRightRadius":
					topRightRadius = readScaledDimensionAttribute(attrs, name);
					break;
				case "bottomLeftRadius":
					bottomLeftRadius = readScaledDimensionAttribute(attrs, name);
					break;
				case "bottomRightRadius":
					bottomRightRadius = readScaledDimensionAttribute(attrs, name);
					break;
				default:
					throw new ParseException("Unknown attribute in element " +
							"\"corners\": " + name);
			}
		}
		// Stays 0 when "radius" is absent; it is the fallback for unspecified corners.
		float r = 0.0F;
		if (radius != null) {
			r = radius;
			drawable.setCornerRadius(r);
		}
		if (topLeftRadius != null || topRightRadius != null ||
				bottomLeftRadius != null || bottomRightRadius != null) {
			// setCornerRadii takes x/y pairs clockwise from top-left, which is why bottom-right
			// comes before bottom-left.
			float[] fs = new float[8];
			fs[0] = fs[1] = (topLeftRadius==null ? r : topLeftRadius);
			fs[2] = fs[3] = (topRightRadius==null ? r : topRightRadius);
			fs[4] = fs[5] = (bottomRightRadius==null ? r : bottomRightRadius);
			fs[6] = fs[7] = (bottomLeftRadius==null ? r : bottomLeftRadius);
			drawable.setCornerRadii(fs);
		}
	}

	private float readScaledDimensionAttribute(Attributes attrs, String name)
			throws ParseException {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// readDimensionAttribute returns pixels; dividing by density gives dp. For example, 6px at
		// density 2.0 is 3dp, which is then scaled.
		float dp = readDimensionAttribute(attrs, name) / dm.density;
		return scaleUtils.sizeScaledToPx(dp);
	}

	private void startSolid(Attributes attrs) throws ParseException {
		int color;
		// "projectColor" takes precedence over "color".
		if (attrs.getValue("projectColor") != null) {
			color = readProjectColorAttribute(attrs, "projectColor");
		}
		else {
			color = readColorAttribute(attrs, "color");
		}
		drawable.setColor(color);
	}

	private void startStroke(Attributes attrs) throws ParseException {
		float width = readScaledDimensionAttribute(attrs, "width");
		// setStroke needs whole pixels. A positive width below 0.5 would round to 0, so it is
		// raised to 1 to stay visible; for example, 0.3 becomes 1 while 0 stays 0.
		int w = Math.round(width);
		if (w == 0 && width > 0.0F) w = 1;
		int color;
		if (attrs.getValue("projectColor") != null) {
			color = readProjectColorAttribute(attrs, "projectColor");
		}
		else {
			color = readColorAttribute(attrs, "color");
		}
		drawable.setStroke(w, color);
	}

	/**
	 * Shape elements carry no text, so character data is ignored.
	 */
	@Override
	public void characters(String str, List<String> path)
			throws ParseException {
	}

	@Override
	public void endElement(String name, List<String> path)
			throws ParseException {
	}

	@Override
	public Drawable getObject() {
		return drawable;
	}
}
