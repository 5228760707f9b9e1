package nl.zalleren.r2d2.client.project.zgtdiameter;

/**
 * The behavior goal the message needs.
 */
public enum ZGTDiameterMessageBehaviorGoal {
	/**
	 * ALLGOALS is a wildcard: the behavior goal filter matches such a message for any requested
	 * goals.
	 */
	ALLGOALS,
	PA,
	DIET
}
