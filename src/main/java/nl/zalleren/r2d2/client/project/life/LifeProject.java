/*
 * Passes the name "life" and the label "LIFE" to the shared LIFE definition.
 */
package nl.zalleren.r2d2.client.project.life;

public class LifeProject extends AbstractLifeProject {
	public LifeProject() {
		super("life", "LIFE");
	}
}
