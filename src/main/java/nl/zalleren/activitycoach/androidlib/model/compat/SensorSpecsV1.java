/*
 * Bundles a ProjectSensorV1, its SensorProduct and a string-to-string spec map in one JsonObject
 * subclass. The no-argument constructor leaves all three fields null until the setters are called,
 * and the three-argument constructor stores the given references without copying them.
 */
package nl.zalleren.activitycoach.androidlib.model.compat;

import eu.woolplatform.utils.json.JsonObject;

import java.util.Map;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.compat.ProjectSensorV1;

public class SensorSpecsV1 extends JsonObject {
	private ProjectSensorV1 projectSensor = null;
	private SensorProduct product = null;
	/**
	 * Starts null, not empty, so readers must check it before iterating.
	 */
	private Map<String,String> specs = null;

	public SensorSpecsV1() {
	}

	public SensorSpecsV1(ProjectSensorV1 projectSensor, SensorProduct product,
			Map<String,String> specs) {
		this.projectSensor = projectSensor;
		this.product = product;
		this.specs = specs;
	}

	public ProjectSensorV1 getProjectSensor() {
		return projectSensor;
	}

	public void setProjectSensor(ProjectSensorV1 projectSensor) {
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
