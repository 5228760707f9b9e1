/*
 * Holds the ZGT Diameter project settings as a Jackson bean with a getter and setter for each
 * field. Unknown JSON properties are skipped on reading, and the start date goes through the SQL
 * date serializer and deserializer. getMulticoachingCompat merges the single coaching value and
 * the multicoaching list into one list without duplicates.
 */
package nl.zalleren.r2d2.client.project.zgtdiameter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.SqlDateDeserializer;
import eu.woolplatform.utils.json.SqlDateSerializer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * ZGT Diameter project settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZGTDiameterSettings {
	/**
	 * Coaching system names that may appear in coaching or multicoaching.
	 */
	public static final String COACH_ACTIVITY = "activity";
	public static final String COACH_NUTRITION = "nutrition";

	@JsonDeserialize(using = SqlDateDeserializer.class)
	@JsonSerialize(using = SqlDateSerializer.class)
	private LocalDate startDate = null;
	/**
	 * Starts empty rather than null. The getter returns this list itself, so changes to the
	 * returned list change the settings.
	 */
	private List<Double> glucosePredictionParameters = new ArrayList<>();
	private String coaching = null;
	private List<String> multicoaching = new ArrayList<>();
	/**
	 * These initial values remain when JSON omits the field: the dialogue demo is off, while
	 * coaching interventions and steps/calories visibility are on.
	 */
	private boolean dialogueDemoEnabled = false;
	private boolean coachingInterventionsEnabled = true;
	private boolean stepsCaloriesVisible = true;

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}

	public List<Double> getGlucosePredictionParameters() {
		return glucosePredictionParameters;
	}

	public void setGlucosePredictionParameters(
			List<Double> glucosePredictionParameters) {
		this.glucosePredictionParameters = glucosePredictionParameters;
	}

	public String getCoaching() {
		return coaching;
	}

	public void setCoaching(String coaching) {
		this.coaching = coaching;
	}

	public List<String> getMulticoaching() {
		return multicoaching;
	}

	/**
	 * Returns the list of coaching systems, with {@link #coaching} first (if
	 * set) followed by the entries of {@link #multicoaching}.
	 *
	 * @return the list of coaching systems
	 */
	@JsonIgnore
	public List<String> getMulticoachingCompat() {
		// Remove duplicates
		Set<String> result = new LinkedHashSet<>();
		// A LinkedHashSet keeps first-insertion order and drops repeats, so coaching comes first.
		// For example, coaching "activity" with multicoaching ["nutrition", "activity"] gives
		// ["activity", "nutrition"]. A null coaching is left out.
		if (coaching != null) result.add(coaching);
		result.addAll(multicoaching);
		// Copied into a new list, so the returned value is independent of both fields.
		return new ArrayList<>(result);
	}

	public void setMulticoaching(List<String> multicoaching) {
		this.multicoaching = multicoaching;
	}

	public boolean isDialogueDemoEnabled() {
		return dialogueDemoEnabled;
	}

	public void setDialogueDemoEnabled(boolean dialogueDemoEnabled) {
		this.dialogueDemoEnabled = dialogueDemoEnabled;
	}

	public boolean isCoachingInterventionsEnabled() {
		return coachingInterventionsEnabled;
	}

	public void setCoachingInterventionsEnabled(
			boolean coachingInterventionsEnabled) {
		this.coachingInterventionsEnabled = coachingInterventionsEnabled;
	}

	public boolean isStepsCaloriesVisible() {
		return stepsCaloriesVisible;
	}

	public void setStepsCaloriesVisible(boolean stepsCaloriesVisible) {
		this.stepsCaloriesVisible = stepsCaloriesVisible;
	}
}
