/*
 * Builds a RippleDrawable from a "ripple" root that sets the ripple color, with "item" children
 * whose nested element is parsed as a full drawable by a fresh ScaledDrawableSAXHandler. The
 * element's depth relative to the root picks its role: root, item, or content two levels down.
 * Content and everything deeper go to the delegate. When a content element closes, its drawable
 * becomes the ripple's content, with no mask.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.xml;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.SimpleSAXHandler;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * SAX event handler that reads a scaled <code>ripple</code> drawable resource
 * and returns a scaled {@link Drawable} object.
 */
public class ScaledRippleDrawableSAXHandler extends
		AbstractResourceSAXHandler<Drawable> {
	private int rootSize = -1;
	private int rippleColor = 0;
	private RippleDrawable drawable = null;
	private SimpleSAXHandler<Drawable> delegate = null;
	private Context context;

	public ScaledRippleDrawableSAXHandler(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void startElement(String name, Attributes attrs,
			List<String> path) throws ParseException {
		if (rootSize == -1) rootSize = path.size();
		if (path.size() == rootSize) {
			if (!name.equals("ripple")) {
				throw new ParseException("Expected element \"ripple\", found: " +
						name);
			}
			startRipple(attrs);
		}
		else if (path.size() == rootSize+1) {
			if (!name.equals("item")) {
				throw new ParseException("Expected element \"item\", found: " +
						name);
			}
		}
		else if (path.size() == rootSize+2) {
			// A new delegate starts at each content element; deeper elements reach the existing
			// delegate through the forward below.
			delegate = new ScaledDrawableSAXHandler(context);
		}
		if (delegate != null) delegate.startElement(name, attrs, path);
	}

	private void startRipple(Attributes attrs) throws ParseException {
		// "projectColor" takes precedence; "color" is read only when it is absent.
		if (attrs.getValue("projectColor") != null) {
			rippleColor = readProjectColorAttribute(attrs, "projectColor");
		}
		else {
			rippleColor = readColorAttribute(attrs, "color");
		}
	}

	@Override
	public void endElement(String name, List<String> path)
			throws ParseException {
		if (delegate != null) delegate.endElement(name, path);
		// Runs after the delegate has received the content's own end tag, so its drawable is
		// complete.
		if (path.size() == rootSize+2) {
			Drawable drawable = delegate.getObject();
			// ColorStateList.valueOf applies the one color to every state; the null third argument
			// means no mask.
			this.drawable = new RippleDrawable(
					ColorStateList.valueOf(rippleColor), drawable, null);
			// Clearing the delegate stops the item's end tag being forwarded and lets the next
			// content element get a fresh handler.
			delegate = null;
		}
	}

	@Override
	public void characters(String str, List<String> path)
			throws ParseException {
		if (delegate != null) delegate.characters(str, path);
	}

	@Override
	public Drawable getObject() {
		// Null until a content element has closed.
		return drawable;
	}
}
