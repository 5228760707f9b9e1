/*
 * Passes the name "lifedemo" and the label "LIFE Demo" to the shared LIFE definition.
 */
package nl.zalleren.r2d2.client.project.life;

public class LifeDemoProject extends AbstractLifeProject {
	public LifeDemoProject() {
		super("lifedemo", "LIFE Demo");
	}
}
