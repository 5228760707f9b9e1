package nl.zalleren.r2d2.client.model;

/**
 * A mobile application which a user can use.
 */
public enum MobileApp {

	ACTIVITY_COACH_5("ActivityCoach5", "nl.zalleren.activitycoach"),

	ACTIVITY_COACH("ActivityCoach", "nl.zalleren.activitycoach.alarm.clock.inc"),

	AIRPLAY("AirPlay", "nl.zalleren.activitycoach.alarm.clock.airplay"),

	BIONIC("BIONIC", "nl.zalleren.activitycoach.bionic"),

	CAREBOX("CareBox", "nl.zalleren.carebox"),

	CC2U("CC2U", "nl.zalleren.activitycoach.alarm.clock.cc2u"),

	GOAL_ISLAND_EXPLORATION("GOALIslandExploration",
			"nl.zalleren.goalislandexploration"),

	HEALTHENTIA("Healthentia", "nl.zalleren.activitycoach.alarm.clock.healthentia"),

	LIFE("Life", "nl.zalleren.activitycoach.life"),

	/**
	 * This app has no package, so forAppPackage can never return it.
	 */
	MAGGY("Maggy"),

	ZGTDIAMETER("ZGTDiameter", "nl.zalleren.activitycoach.zgtdiameter"),

	/**
	 * This has the same app name as ZGTDIAMETER, so forAppName returns ZGTDIAMETER because it is
	 * declared first.
	 */
	ZGTDIAMETER_OLD("ZGTDiameter", "nl.zalleren.activitycoach.alarm.clock.zgtdiameter");

	private String appPackage = null;
	
	private String appName = null;

	MobileApp(String appName) {
		this.appName = appName;
	}

	MobileApp(String appName, String appPackage) {
		this.appName = appName;
		this.appPackage = appPackage;
	}
	
	public String appName() {
		return appName;
	}
	
	public String appPackage() {
		return appPackage;
	}
	
	/**
	 * Returns the app for the specified app name.
	 * @param name the app name
	 * @return the mobile app.
	 * @throws IllegalArgumentException when the name is not found.
	 */
	public static MobileApp forAppName(String name) throws IllegalArgumentException {
		for (MobileApp app : values()) {
			// The first match in declaration order wins; a null name matches nothing and throws.
			if (app.appName.equals(name)) return app;
		}
		throw new IllegalArgumentException("App name not found: " + name);
	}

	/**
	 * Returns the app for the specified app package.
	 * @param packageName the app package
	 * @return the mobile app.
	 * @throws IllegalArgumentException when the packageName is not found.
	 */
	public static MobileApp forAppPackage(String packageName) throws IllegalArgumentException {
		for (MobileApp app : values()) {
			// The null check skips apps without a package, such as MAGGY.
			if (app.appPackage != null && app.appPackage.equals(packageName)) return app;
		}
		throw new IllegalArgumentException("App package not found: " + packageName);
	}

	/**
	 * Returns the app for the specified app code, compared case-insensitively
	 * with the constant names.
	 * @param code the app code
	 * @return the mobile app.
	 * @throws IllegalArgumentException when the code is not found.
	 */
	public static MobileApp forAppCode(String code) throws IllegalArgumentException {
		// toString() is not overridden, so this compares with the constant names; for example,
		// "activity_coach_5" finds ACTIVITY_COACH_5.
		String lower = code.toLowerCase();
		for (MobileApp app : values()) {
			if (app.toString().toLowerCase().equals(lower)) return app;
		}
		throw new IllegalArgumentException("App code not found: " + code);
	}
	
}
