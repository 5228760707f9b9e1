/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * the variables of a user. */
package eu.woolplatform.wool.execution;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

/**
 * The variables of one user, read and set by the dialogues. Changes that are made with
 * updateLastUpdated = true (by the dialogue engine and the app, not when values are loaded
 * from the database) are reported to the listeners. Thread-safe.
 */
public class WoolVariableStore {
	private final Map<String,Object> values = new HashMap<>();
	private final Map<String,DateTime> lastUpdated = new HashMap<>();
	private final List<OnChangeListener> listeners = new CopyOnWriteArrayList<>();

	public WoolVariableStore() {
	}

	/**
	 * Returns the value of a variable, or null if it is not set.
	 */
	public synchronized Object getValue(String name) {
		return values.get(name);
	}

	/**
	 * Returns the time of the last reported change of a variable, or null.
	 */
	public synchronized DateTime getLastUpdated(String name) {
		return lastUpdated.get(name);
	}

	/**
	 * Sets the value of a variable. If updateLastUpdated is true, the time (now if null) is
	 * stored as the last update of the variable and the change is reported to the listeners
	 * as a {@link WoolVariableStoreChange.Put Put}.
	 */
	public void setValue(String name, Object value, boolean updateLastUpdated,
			DateTime time) {
		setValues(Collections.singletonMap(name, value), updateLastUpdated, time);
	}

	/**
	 * Sets several variables as one change (see setValue()).
	 */
	public void setValues(Map<String,?> variables, boolean updateLastUpdated,
			DateTime time) {
		if (variables.isEmpty())
			return;
		if (updateLastUpdated && time == null)
			time = new DateTime();
		synchronized (this) {
			for (Map.Entry<String,?> entry : variables.entrySet()) {
				values.put(entry.getKey(), entry.getValue());
				if (updateLastUpdated)
					lastUpdated.put(entry.getKey(), time);
			}
		}
		if (updateLastUpdated) {
			List<WoolVariableStoreChange> changes = Collections.singletonList(
					new WoolVariableStoreChange.Put(variables, time));
			for (OnChangeListener listener : listeners) {
				listener.onChange(this, changes);
			}
		}
	}

	public void addOnChangeListener(OnChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Returns a read-only view of the variables, for evaluating expressions.
	 */
	public Map<String,Object> asMap() {
		return new AbstractMap<String,Object>() {
			@Override
			public Object get(Object key) {
				return getValue((String)key);
			}

			@Override
			public boolean containsKey(Object key) {
				synchronized (WoolVariableStore.this) {
					return values.containsKey(key);
				}
			}

			@Override
			public Set<Entry<String,Object>> entrySet() {
				synchronized (WoolVariableStore.this) {
					return Collections.unmodifiableSet(new LinkedHashSet<>(
							new HashMap<>(values).entrySet()));
				}
			}
		};
	}

	public interface OnChangeListener {
		/**
		 * Called after variables were changed (on the thread that changed them).
		 */
		void onChange(WoolVariableStore store, List<WoolVariableStoreChange> changes);
	}
}
