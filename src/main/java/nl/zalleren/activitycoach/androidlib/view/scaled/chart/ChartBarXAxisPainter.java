/*
 * X axis for bar charts whose bars sit in integer slots: slot n covers chart x from n to n+1, and
 * its label is drawn at the slot centre.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class ChartBarXAxisPainter extends BaseChartXAxisPainter {
    private int valueLeft = 0;
    private int valueRight = 0;
    private List<Integer> labels = new ArrayList<>();

    public ChartBarXAxisPainter(Context context) {
        super(context);
    }

    public void setValueLeft(int valueLeft) {
        this.valueLeft = valueLeft;
    }

    public void setValueRight(int valueRight) {
        this.valueRight = valueRight;
    }

    public void setLabels(List<Integer> labels) {
        this.labels = labels;
    }

    public void addLabel(int label) {
        labels.add(label);
    }

    @Override
    public float getValueStart() {
        return valueLeft;
    }

    @Override
    public float getValueEnd() {
        // Adds one so the last slot lies fully inside the range. valueLeft 0 and valueRight 6 give
        // a 0 to 7 axis that holds seven bars.
        return valueRight + 1;
    }

    @Override
    protected boolean hasLabels() {
        return !labels.isEmpty();
    }

    @Override
    protected void paintLabels(Canvas canvas, ChartCoordinates coordinates) {
        float y = coordinates.getXAxisPixelY();
        for (int label : labels) {
            // Half a slot right of its start, so label 3 is drawn at x = 3.5, under the middle of
            // its bar.
            float x = coordinates.chartXToPixel(label + 0.5F);
            canvas.save();
            canvas.translate(x, y);
            getLabelPaint().drawLabel(canvas, label);
            canvas.restore();
        }
    }
}
