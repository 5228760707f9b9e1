/*
 * Lets a project UI supply its own goal reader, which PhysicalActivityProjectReader.get looks up.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

public interface PhysicalActivityProject {
	PhysicalActivityProjectReader getPhysicalActvitiyProjectReader();
}
