/*
 * Jackson bean for one sampled signal: a name, a start offset, a sampling rate, a declared sample
 * count and the sample values, filled with setSamples or one value at a time with addSample.
 */
package nl.zalleren.r2d2.client.project.bionic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Sampled signal in a data category. The offset is in milliseconds from the start of the task and
 * the sampling rate in Hz.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BionicDataObject {
	private String name;
	private int offset;
	private float samplingRate;
	/**
	 * Set on its own and never derived from or checked against samples.size(), so the declared
	 * count and the real list length can differ.
	 */
	private int numberOfSamples;
	private List<Integer> samples = new ArrayList<>();

	public BionicDataObject() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public float getSamplingRate() {
		return samplingRate;
	}

	public void setSamplingRate(float samplingRate) {
		this.samplingRate = samplingRate;
	}

	public int getNumberOfSamples() {
		return numberOfSamples;
	}

	public void setNumberOfSamples(int numberOfSamples) {
		this.numberOfSamples = numberOfSamples;
	}

	public List<Integer> getSamples() {
		return samples;
	}

	public void setSamples(List<Integer> samples) {
		this.samples = samples;
	}

	/**
	 * Autoboxes the int into the Integer list and leaves numberOfSamples unchanged.
	 */
	public void addSample(int sample) {
		samples.add(sample);
	}
}
