/*
 * Shows a date in a TextView by formatting startDate with the localized pattern "EEE, d MMM yyyy"
 * (weekday, day, abbreviated month, year), then invalidates the view so it redraws.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import android.content.Context;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;

import org.joda.time.LocalDate;

public class ZGTDiameterViewUtils {
    public static void showCurrentDate(Context context, LocalDate startDate,
            LocalDate endDate, TextView view) {
        I18nDateFormatter dateFormatter = new I18nDateFormatter(context, "EEE, d MMM yyyy");
        view.setText(dateFormatter.format(startDate));
        view.invalidate();
    }
}
