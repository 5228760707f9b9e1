/*
 * On a sensor scan, predicts four future glucose values from the last six history readings, using
 * a six-coefficient linear formula plus Gaussian noise, and stores them. onScan uses the state if
 * it is already loaded. Otherwise it posts a state load, and the listener calls predictGlucose
 * once the state arrives. Prediction runs only while the project main fragment is visible and six
 * non-null parameters are set. The result is saved by a job posted to the job runner, which
 * inserts it into the "predicted_glucose" table of the project's sample database.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import android.content.Context;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.schedule.SerialJobRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.r2d2.client.project.zgtdiameter.PredictedGlucoseSample;
import nl.zalleren.r2d2.client.sensor.freestylelibre.FreestyleLibreData;
import nl.zalleren.r2d2.client.sensor.freestylelibre.FreestyleLibreParser;
import nl.zalleren.r2d2.client.sensor.freestylelibre.FreestyleLibreRawSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.slf4j.Logger;

public class GlucosePredicter {
	/**
	 * Every save job from this instance is posted through this one runner.
	 */
	private SerialJobRunner jobRunner = new AndroidSerialJobRunner();

	public void onScan(Context context, FreestyleLibreRawSample sample) {
		ZGTDiameterState state = ZGTDiameterState.getInstance();
		// A null instance means the state is not loaded yet, so prediction is deferred to
		// LoadStateListener with the same context and sample.
		if (state == null) {
			ZGTDiameterStateLoader.postLoadState(context, new LoadStateListener(context,
					sample));
		} else {
			predictGlucose(context, state, sample);
		}
	}

	private void predictGlucose(Context context, ZGTDiameterState state,
			FreestyleLibreRawSample sample) {
		AppState appState = AppState.getInstance();
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			// Do not predict the glucose if the project main fragment is not visible
			return;
		}
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());

		// Convert raw Freestyle Libre data to readable values
		List<FreestyleLibreData.Sample> history = new FreestyleLibreParser().parse(sample)
				.getHistory();

		// Retrieve the parameters for prediction
		List<Double> parameters = state.getSettings().getSettingsObj()
				.getGlucosePredictionParameters();
		// The formula needs exactly one coefficient per history value. Any other count is logged
		// and the scan yields no prediction and no save.
		if (parameters.size() != 6) {
			logger.info("Expected 6 glucose prediction parameters, found " + parameters.size());
			return;
		}
		for (Double parameter : parameters) {
			if (parameter == null) {
				logger.info("Found unassigned glucose prediction parameter");
				return;
			}
		}

		// Retrieve the history values for prediction
		List<Double> values = new ArrayList<>();
		// Takes the last six entries of the parsed history in list order. i=0 reads index size-6
		// and i=5 reads the last entry, so the history must hold at least six samples.
		for (int i = 0; i < 6; i++) {
			values.add((double)history.get(history.size()+i-6).getGlucoseMmolPerL());
		}
		Random random = new Random();
		List<Double> resultValues = new ArrayList<>();
		PredictedGlucoseSample.ExtraData extraData = new PredictedGlucoseSample.ExtraData();
		// Four steps, each feeding its prediction into the next, so later predictions rest partly
		// on earlier ones.
		for (int i = 0; i < 4; i++) {
			double sum = 0.0;
			// Apply the formula to predict the next glucose value
			for (int j = 0; j < 6; j++) {
				// Coefficient j weights the value at window position j. For example, with
				// coefficients 0,0,0,0,0,1 and last value 7.0, the sum is 7.0 before noise.
				sum += parameters.get(j) * values.get(j);
			}
			// A standard normal draw (mean 0, deviation 1) is added to each prediction and stored
			// with the formula values, so repeated scans of the same data give different results.
			double noise = random.nextGaussian();
			sum += noise;
			// Add the result to the list with results
			resultValues.add(sum);
			// Add also the values to the extra data
			extraData.addFormulaValues(parameters, new ArrayList<>(values), noise);
			logger.info(String.format("Predicted glucose %s from parameters %s, values %s, " +
					"noise %s", sum, parameters, values, noise));
			// Add the predicted value to the history values
			values.remove(0);
			// Sliding window: the oldest value is dropped and the prediction appended, keeping six
			// values. In the example above, noise 0.2 gives 7.2, which becomes the last value for
			// the next step.
			values.add(sum);
		}

		// Save the prediction in the database
		PredictedGlucoseSample predictedSample = new PredictedGlucoseSample(sample.getUser(),
				sample.toDateTime());
		predictedSample.setValueList(resultValues);
		predictedSample.setExtraData(extraData);
		// The project code and user id come from AppState when the job is posted, and no
		// completion listener is passed.
		jobRunner.postJob(new SavePredictionJob(appState.getProject().getCode(),
				appState.getUserid(), predictedSample), null);
	}

	private void runSavePrediction(DatabaseConnection conn, String project,
			PredictedGlucoseSample predictedSample) throws DatabaseException {
		Database database = DatabaseLoader.initSampleDatabase(conn, project);
		database.insert("predicted_glucose", predictedSample);
	}

	/**
	 * Resumes a deferred prediction once the state load succeeds, keeping the scan's context and
	 * sample until then.
	 */
	private class LoadStateListener extends DatabaseJobAdapter<ZGTDiameterState> {
		private Context context;

		private FreestyleLibreRawSample sample;

		public LoadStateListener(Context context, FreestyleLibreRawSample sample) {
			this.context = context;
			this.sample = sample;
		}

		@Override
		public void onSuccess(DatabaseJob<ZGTDiameterState> job, ZGTDiameterState result) {
			predictGlucose(context, result, sample);
		}
	}

	private class SavePredictionJob extends DatabaseJob<Object> {
		private PredictedGlucoseSample sample;

		public SavePredictionJob(String project, String user, PredictedGlucoseSample sample) {
			super(project, user);
			this.sample = sample;
		}

		/**
		 * Runs on the job runner with the connection it supplies. It inserts the stored prediction
		 * and has no result to return.
		 */
		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project, String user)
				throws DatabaseException {
			runSavePrediction(conn, project, sample);
			return null;
		}
	}
}
