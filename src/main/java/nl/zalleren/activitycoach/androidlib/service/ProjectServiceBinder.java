/*
 * Binder that lets in-process clients of a bound Service reach the service object through
 * getService.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.app.Service;
import android.os.Binder;

public class ProjectServiceBinder extends Binder {
	private Service service;
	
	public ProjectServiceBinder(Service service) {
		this.service = service;
	}
	
	public Service getService() {
		return service;
	}
}
