/*
 * Bundles a ProjectSensorV2, its SensorProduct and a string-to-string spec map in one JsonObject
 * subclass. The no-argument constructor leaves all three fields null until the setters are called,
 * and the three-argument constructor stores the given references without copying them.
 */
package nl.zalleren.activitycoach.androidlib.model.compat;

import eu.woolplatform.utils.json.JsonObject;

import java.util.Map;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.compat.ProjectSensorV2;

public class SensorSpecsV2 extends JsonObject {
	private ProjectSensorV2 projectSensor = null;
	private SensorProduct product = null;
	/**
	 * Starts null, not empty, so readers must check it before iterating.
	 */
	private Map<String,String> specs = null;

	public SensorSpecsV2() {
	}

	public SensorSpecsV2(ProjectSensorV2 projectSensor, SensorProduct product,
			Map<String,String> specs) {
		this.projectSensor = projectSensor;
		this.product = product;
		this.specs = specs;
	}

	public ProjectSensorV2 getProjectSensor() {
		return projectSensor;
	}

	public void setProjectSensor(ProjectSensorV2 projectSensor) {
		this.projectSensor = projectSensor;
	}

	public SensorProduct getProduct() {
		return product;
	}

	public void setProduct(SensorProduct product) {
		this.product = product;
	}

	public Map<String,String> getSpecs() {
		return specs;
	}

	public void setSpecs(Map<String,String> specs) {
		this.specs = specs;
	}
}
