package nl.zalleren.activitycoach.androidlib.wool;

import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.ServiceManagerConfig;
import nl.zalleren.wool.agent.userservice.UserService;

/**
 * State of the WOOL project. This class contains the service manager
 * configuration, service manager, user service and other WOOL related state.
 */
public class ACWoolState {
	/**
	 * Process-wide static state. ACWoolProjectInitJob writes it from its handler's thread.
	 */
	private static ServiceManagerConfig serviceConfig;
	private static ServiceManager serviceManager;
	private static UserService userService;
	private static OnInitListener onInitListener;
	private static boolean initFailed;
	
	/**
	 * Returns whether the WOOL project is successfully initialized.
	 *
	 * @return whether the WOOL project is initialized
	 */
	public static boolean isInitialized() {
		// Initialized means all three values are non-null. initFailed is not part of this test.
		return (serviceConfig != null && serviceManager != null &&
				userService != null);
	}
	
	/**
	 * Returns whether initialization failed.
	 *
	 * @return whether initialization failed
	 */
	public static boolean isInitFailed() {
		return initFailed;
	}
	
	/**
	 * Sets whether initialization failed.
	 *
	 * @param initFailed whether initialization failed
	 */
	public static void setInitFailed(boolean initFailed) {
		// This setter does not notify the listener. Set it before the last of the three values,
		// otherwise it is not reflected in onInit.
		ACWoolState.initFailed = initFailed;
	}
	
	/**
	 * Returns the service manager configuration. Returns `null` if the
	 * configuration hasn't been set yet.
	 *
	 * @return the service manager configuration or `null` if it hasn't been set
	 */
	public static ServiceManagerConfig getServiceConfig() {
		return serviceConfig;
	}
	
	/**
	 * Sets the service manager configuration.
	 *
	 * @param config the service manager configuration
	 */
	public static void setServiceConfig(ServiceManagerConfig config) {
		updateState(() -> serviceConfig = config);
	}
	
	/**
	 * Returns the WOOL service manager. Returns `null` if the service manager
	 * hasn't been set yet.
	 *
	 * @return the WOOL service manager or `null` if it hasn't been set
	 */
	public static ServiceManager getServiceManager() {
		return serviceManager;
	}
	
	/**
	 * Sets the WOOL service manager.
	 *
	 * @param servMan the WOOL service manager
	 */
	public static void setServiceManager(ServiceManager servMan) {
		updateState(() -> serviceManager = servMan);
	}
	
	/**
	 * Returns the WOOL user service. Returns `null` if the user service hasn't
	 * been set yet.
	 *
	 * @return the WOOL user service or `null` if it hasn't been set
	 */
	public static UserService getUserService() {
		return userService;
	}
	
	/**
	 * Sets the WOOL user service.
	 *
	 * @param userService the WOOL user service
	 */
	public static void setUserService(UserService userService) {
		updateState(() -> ACWoolState.userService = userService);
	}
	
	/**
	 * Returns the listener that is notified if the WOOL project state is set,
	 * either successfully or in failure. Returns `null` if no listener has been
	 * set.
	 *
	 * @return the listener or `null` if no listener has been set
	 */
	public static OnInitListener getOnInitListener() {
		return onInitListener;
	}
	
	/**
	 * Sets the listener that is notified if the WOOL project state is set,
	 * either successfully or in failure.
	 *
	 * @param onInitListener the listener
	 */
	public static void setOnInitListener(OnInitListener onInitListener) {
		ACWoolState.onInitListener = onInitListener;
	}
	
	/**
	 * The listener fires only on the change from not initialized to initialized. Replacing a value
	 * while already initialized, or clearing a value, sends no notification.
	 */
	private static void updateState(Runnable modifyState) {
		boolean oldInitialized = isInitialized();
		modifyState.run();
		if (!oldInitialized && isInitialized() &&
				onInitListener != null) {
			// The listener receives the failure flag as it stands at this moment, negated into a
			// success value.
			onInitListener.onInit(!initFailed);
		}
	}
	
	/**
	 * Clear the whole WOOL project state, excluding the listener that is
	 * notified when the state is set.
	 */
	public static void clear() {
		// Clearing sends no notification and keeps the listener. Setting all three values again
		// afterwards fires onInit again.
		initFailed = false;
		serviceConfig = null;
		serviceManager = null;
		userService = null;
	}
	
	/**
	 * Listener that will be notified when the WOOL state is set.
	 */
	public interface OnInitListener {
		/**
		 * This method is called when the WOOL project state is set. The state
		 * can be set successfully or in failure.
		 *
		 * @param success `true` if the state is set successfully, `false` if an
		 * error occurred
		 */
		void onInit(boolean success);
	}
}
