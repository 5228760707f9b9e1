/*
 * Hands a drawable XML document to a handler chosen by its root element: "shape", "selector" and
 * "ripple" each get their own handler. That handler then receives every start, end and character
 * event and builds the result. The depth of the first element seen marks the root, so the ripple
 * and selector handlers can reuse this class for nested drawables at any depth.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.xml;

import android.content.Context;
import android.graphics.drawable.Drawable;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.SimpleSAXHandler;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * SAX event handler that reads a scaled drawable resource and returns a scaled
 * {@link Drawable} object.
 */
public class ScaledDrawableSAXHandler extends
		AbstractResourceSAXHandler<Drawable> {
	/**
	 * Path size of the first element seen, or -1 before any; each later element at this size is
	 * treated as a root.
	 */
	private int rootSize = -1;
	private SimpleSAXHandler<Drawable> delegate = null;
	private Context context;

	public ScaledDrawableSAXHandler(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void startElement(String name, Attributes attrs,
			List<String> path) throws ParseException {
		if (rootSize == -1) rootSize = path.size();
		if (path.size() == rootSize) {
			switch (name) {
				case "shape":
					delegate = new ScaledShapeDrawableSAXHandler(context);
					break;
				case "selector":
					delegate = new ScaledStateListDrawableSAXHandler(context);
					break;
				case "ripple":
					delegate = new ScaledRippleDrawableSAXHandler(context);
					break;
				default:
					throw new ParseException("Unknown element: " + name);
			}
		}
		// The root element itself is forwarded too, so the delegate records the same root depth
		// and runs its own root checks.
		if (delegate != null) delegate.startElement(name, attrs, path);
	}

	@Override
	public void endElement(String name, List<String> path)
			throws ParseException {
		if (delegate != null) delegate.endElement(name, path);
	}

	@Override
	public void characters(String str, List<String> path)
			throws ParseException {
		if (delegate != null) delegate.characters(str, path);
	}

	@Override
	public Drawable getObject() {
		// Stays null if no root element was started.
		return (delegate != null) ? delegate.getObject() : null;
	}
}
