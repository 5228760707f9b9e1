package nl.zalleren.r2d2.client.project.zgtdiameter;

/**
 * The time on a given day during which a message can be shown to the user.
 */
public enum ZGTDiameterMessageDayPart {
	/**
	 * ALLDAYPARTS spans 9 to 21, the same hours as the three parts together. Parts share the
	 * boundary hours 12 and 18.
	 */
	ALLDAYPARTS(9, 21), MORNING(9, 12), AFTERNOON(12, 18), EVENING(18, 21);

	private int startHour;
	private int endHour;

	ZGTDiameterMessageDayPart(int startHour, int endHour) {
		this.startHour = startHour;
		this.endHour = endHour;
	}

	/**
	 * The hour of the day from which the messages can be shown.
	 */
	public int startHour() {
		return startHour;
	}

	/**
	 * The hour of the day until which the messages can be shown.
	 */
	public int endHour() {
		return endHour;
	}
}
