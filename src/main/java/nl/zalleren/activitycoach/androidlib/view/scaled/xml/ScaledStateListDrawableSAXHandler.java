/*
 * Builds a StateListDrawable from a "selector" root whose "item" children carry state attributes
 * and a nested drawable element. An item's attributes become a state set, and its nested element
 * is parsed by a fresh ScaledDrawableSAXHandler. At the item's end tag, the state set and drawable
 * are added to the selector, in document order. currentState and currentDrawable carry data from
 * an item's start to its end.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.xml;

import android.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import eu.woolplatform.utils.ReflectionUtils;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.SimpleSAXHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * SAX event handler that reads a scaled <code>selector</code> drawable resource
 * and returns a scaled {@link Drawable} object.
 */
public class ScaledStateListDrawableSAXHandler extends
		AbstractResourceSAXHandler<Drawable> {
	private int rootSize = -1;
	private int[] currentState = null;
	private Drawable currentDrawable = null;
	private StateListDrawable drawable = null;
	private SimpleSAXHandler<Drawable> delegate = null;
	private Context context;

	public ScaledStateListDrawableSAXHandler(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void startElement(String name, Attributes attrs,
			List<String> path) throws ParseException {
		if (rootSize == -1) rootSize = path.size();
		if (path.size() == rootSize) {
			if (!name.equals("selector")) {
				throw new ParseException("Expected element \"selector\", " +
						"found: " + name);
			}
			startSelector();
		}
		else if (path.size() == rootSize+1) {
			if (!name.equals("item")) {
				throw new ParseException("Expected element \"item\", found: " +
						name);
			}
			startItem(attrs);
		}
		else if (path.size() == rootSize+2) {
			delegate = new ScaledDrawableSAXHandler(context);
		}
		if (delegate != null) delegate.startElement(name, attrs, path);
	}

	private void startSelector() {
		drawable = new StateListDrawable();
	}

	/**
	 * Each attribute name is looked up as a field of android.R.attr; true keeps the id and false
	 * negates it, which StateListDrawable reads as "state must be absent". Example:
	 * state_pressed="true" state_enabled="false" gives {pressedId, -enabledId}. With no attributes
	 * the array is empty, which matches any state.
	 */
	private void startItem(Attributes attrs) throws ParseException {
		List<Integer> list = new ArrayList<>();
		for (int i=0; i<attrs.getLength(); i++) {
			String attr = attrs.getLocalName(i);
			int id = 0;
			try {
				id = ReflectionUtils.getStaticField(R.attr.class,
						Integer.class, attr);
			}
			catch (NoSuchFieldException e) {
				throw new ParseException("Unknown attribute: " + attr);
			}
			boolean value = readBooleanAttribute(attrs, attr);
			list.add(value ? id : -id);
		}
		currentState = new int[list.size()];
		for (int i=0; i<currentState.length; i++) {
			currentState[i] = list.get(i);
		}
	}

	@Override
	public void endElement(String name, List<String> path)
			throws ParseException {
		if (delegate != null) delegate.endElement(name, path);
		// The content element closed: its drawable is kept until the item ends, and the delegate
		// is cleared so the item's end tag is not forwarded.
		if (path.size() == rootSize+2) {
			currentDrawable = delegate.getObject();
			delegate = null;
		}
		else if (path.size() == rootSize+1) {
			// The item is done, so its state set and drawable are added; both holders are reset
			// for the next item.
			drawable.addState(currentState, currentDrawable);
			currentState = null;
			currentDrawable = null;
		}
	}

	@Override
	public void characters(String str, List<String> path)
			throws ParseException {
		if (delegate != null) delegate.characters(str, path);
	}

	@Override
	public Drawable getObject() {
		// Null until the root "selector" element has started.
		return drawable;
	}
}
