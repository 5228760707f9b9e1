/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * process-wide component registry. */
package eu.woolplatform.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.ILoggerFactory;

import eu.woolplatform.utils.log.Slf4jLoggerFactory;

/**
 * Registry of application components. Components are looked up by assignable type, so a
 * component can be found by any of its superclasses or interfaces. If {@link #get(Class)} finds no
 * component, it creates one with the class's static getInstance() method or its no-arg constructor
 * (which may be private) and registers it.
 */
public class AppComponents {
	private static final Object LOCK = new Object();
	private static AppComponents instance = null;
	private static final ILoggerFactory FALLBACK_LOGGER_FACTORY =
			new Slf4jLoggerFactory();

	private final List<Object> components = new ArrayList<>();

	private AppComponents() {
	}

	public static AppComponents getInstance() {
		synchronized (LOCK) {
			if (instance == null)
				instance = new AppComponents();
			return instance;
		}
	}

	public static <T> T get(Class<T> clazz) {
		return getInstance().getComponent(clazz);
	}

	/**
	 * Returns a logger from the registered {@link ILoggerFactory}. Before a factory is registered,
	 * it returns a logger from a {@link Slf4jLoggerFactory}, which writes to the static
	 * {@link eu.woolplatform.utils.log.Logger}.
	 */
	public static org.slf4j.Logger getLogger(String name) {
		ILoggerFactory factory = getInstance().findComponent(
				ILoggerFactory.class);
		if (factory != null)
			return factory.getLogger(name);
		return FALLBACK_LOGGER_FACTORY.getLogger(name);
	}

	public void addComponent(Object component) {
		synchronized (LOCK) {
			components.add(component);
		}
	}

	public boolean hasComponent(Class<?> clazz) {
		return findComponent(clazz) != null;
	}

	/**
	 * Returns the component of the specified type. If there is none, it creates and registers one.
	 * If that fails, it throws a RuntimeException.
	 */
	public <T> T getComponent(Class<T> clazz) {
		T component = findComponent(clazz);
		if (component != null)
			return component;
		// created outside the lock, because a constructor may look up other components
		T created = createComponent(clazz);
		synchronized (LOCK) {
			component = findComponent(clazz);
			if (component != null)
				return component;
			components.add(created);
			return created;
		}
	}

	private <T> T findComponent(Class<T> clazz) {
		synchronized (LOCK) {
			for (Object component : components) {
				if (clazz.isInstance(component))
					return clazz.cast(component);
			}
			return null;
		}
	}

	private <T> T createComponent(Class<T> clazz) {
		try {
			Method getInstance = clazz.getMethod("getInstance");
			if (Modifier.isStatic(getInstance.getModifiers()) &&
					clazz.isAssignableFrom(getInstance.getReturnType())) {
				T result = clazz.cast(getInstance.invoke(null));
				if (result != null)
					return result;
			}
		} catch (NoSuchMethodException ex) {
			// no static getInstance(): use the constructor
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException("Can't get instance of component " +
					clazz.getName() + ": " + ex.getMessage(), ex);
		}
		if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
			throw new RuntimeException("Component " + clazz.getName() +
					" not found");
		}
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException("Component " + clazz.getName() +
					" not found and can't be created: " + ex.getMessage(), ex);
		}
	}
}
