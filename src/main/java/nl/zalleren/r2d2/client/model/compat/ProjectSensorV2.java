package nl.zalleren.r2d2.client.model.compat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;

/**
 * Sensor of a project as kept in version 2 of the persisted sensor specs: a
 * name and the sensor products that can act as that sensor. Only read when
 * an old app state is converted.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ProjectSensorV2 extends JsonObject {
	private String name = null;
	private List<SensorProduct> candidateProducts = new ArrayList<>();

	public ProjectSensorV2() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SensorProduct> getCandidateProducts() {
		return candidateProducts;
	}

	public void setCandidateProducts(List<SensorProduct> candidateProducts) {
		this.candidateProducts = candidateProducts;
	}

	public void addCandidateProduct(SensorProduct product) {
		candidateProducts.add(product);
	}
}
