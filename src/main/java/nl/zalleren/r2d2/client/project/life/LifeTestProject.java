package nl.zalleren.r2d2.client.project.life;

/**
 * Passes the name "lifetest" and the label "LIFE Test" to the shared LIFE definition.
 */
public class LifeTestProject extends AbstractLifeProject {
	public LifeTestProject() {
		super("lifetest", "LIFE Test");
	}
}
