/*
 * Keeps one process-wide list of every project definition and looks projects up by their code. The
 * list is built lazily on the first call to getProjects, under a private lock, and the same
 * instance is handed out on every later call. findProjectByCode scans that shared list, so it also
 * triggers the first build when needed.
 */
package nl.zalleren.r2d2.client.project;

import java.util.Arrays;
import java.util.List;

import nl.zalleren.r2d2.client.project.armed4stroke.Armed4StrokeProject;
import nl.zalleren.r2d2.client.project.backup.BackUpProject;
import nl.zalleren.r2d2.client.project.bionic.BionicProject;
import nl.zalleren.r2d2.client.project.bionicagenteval.BionicAgentEvalProject;
import nl.zalleren.r2d2.client.project.carebox.CareboxProject;
import nl.zalleren.r2d2.client.project.cc2u.CC2UProject;
import nl.zalleren.r2d2.client.project.couch.CouchProject;
import nl.zalleren.r2d2.client.project.defaultproject.DefaultProject;
import nl.zalleren.r2d2.client.project.diarytaakgroep.DiaryTaakgroepProject;
import nl.zalleren.r2d2.client.project.ewall.EwallProject;
import nl.zalleren.r2d2.client.project.frail.FrailProject;
import nl.zalleren.r2d2.client.project.goal.GOALProject;
import nl.zalleren.r2d2.client.project.gotit.GotItProject;
import nl.zalleren.r2d2.client.project.healthentia.HealthentiaProject;
import nl.zalleren.r2d2.client.project.holobalance.HolobalanceProject;
import nl.zalleren.r2d2.client.project.leaves.LeavesProject;
import nl.zalleren.r2d2.client.project.life.LifeDemoProject;
import nl.zalleren.r2d2.client.project.life.LifeProject;
import nl.zalleren.r2d2.client.project.life.LifeTestProject;
import nl.zalleren.r2d2.client.project.mama.MamaProject;
import nl.zalleren.r2d2.client.project.otago.OtagoProject;
import nl.zalleren.r2d2.client.project.paco.PacoProject;
import nl.zalleren.r2d2.client.project.rrdtest.RRDTestProject;
import nl.zalleren.r2d2.client.project.salsa.SalsaProject;
import nl.zalleren.r2d2.client.project.smartwork.SmartWorkProject;
import nl.zalleren.r2d2.client.project.smartworkbionic.SmartWorkBionicProject;
import nl.zalleren.r2d2.client.project.umcgabdominal.UMCGAbdominalProject;
import nl.zalleren.r2d2.client.project.virtualcoach.VirtualCoachProject;
import nl.zalleren.r2d2.client.project.vkb.VKBProject;
import nl.zalleren.r2d2.client.project.welzijnwerk.WelzijnWerkProject;
import nl.zalleren.r2d2.client.project.wooltest.WoolTestProject;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterProject;
import nl.zalleren.r2d2.client.project.zgthealthymind.ZGTHealthyMindProject;

public class ProjectRepository {
	/**
	 * Stays null until the first getProjects call and is never reassigned after that.
	 */
	private static List<BaseProject> projects = null;
	/**
	 * Private monitor, so code outside this class cannot take the same lock.
	 */
	private static final Object LOCK = new Object();
	
	public static List<BaseProject> getProjects() {
		// Both the null check and the assignment happen under the lock, so two threads racing on
		// the first call still build only one list.
		synchronized (LOCK) {
			if (projects != null) {
				return projects;
			}
			// Arrays.asList gives a fixed-size list backed by an array. Calling add or remove on
			// it throws UnsupportedOperationException, and set would change the one shared
			// instance that every caller sees. The order here is the order that findProjectByCode
			// searches.
			projects = Arrays.asList(
					new Armed4StrokeProject(),
					new BackUpProject(),
					new BionicProject(),
					new BionicAgentEvalProject(),
					new CareboxProject(),
					new CC2UProject(),
					new CouchProject(),
					new DefaultProject(),
					new DiaryTaakgroepProject(),
					new EwallProject(),
					new FrailProject(),
					new GOALProject(),
					new GotItProject(),
					new HealthentiaProject(),
					new HolobalanceProject(),
					new LeavesProject(),
					new LifeProject(),
					new LifeDemoProject(),
					new LifeTestProject(),
					new MamaProject(),
					new OtagoProject(),
					new PacoProject(),
					new RRDTestProject(),
					new SalsaProject(),
					new SmartWorkProject(),
					new SmartWorkBionicProject(),
					new UMCGAbdominalProject(),
					new VirtualCoachProject(),
					new VKBProject(),
					new WelzijnWerkProject(),
					new WoolTestProject(),
					new ZGTDiameterProject(),
					new ZGTHealthyMindProject()
			);
			return projects;
		}
	}

	/**
	 * Walks the projects in list order and returns the first one whose getCode equals the
	 * argument. If two projects share a code, the earlier one in the list wins. With no match, or
	 * a null argument (String.equals(null) is false), the method returns null, so callers must
	 * check the result.
	 */
	public static BaseProject findProjectByCode(String code) {
		for (BaseProject project : getProjects()) {
			if (project.getCode().equals(code)) {
				return project;
			}
		}
		return null;
	}
}
