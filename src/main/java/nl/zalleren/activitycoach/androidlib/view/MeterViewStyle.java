package nl.zalleren.activitycoach.androidlib.view;

/**
 * The style for the {@link MeterView}.
 */
public class MeterViewStyle {
    public static final int DEFAULT_ARC_BACKGROUND = 0xffe0e0e0;
    /**
     * Degrees, clockwise from the positive x axis, as used for the meter arc.
     */
    public static final float START_ANGLE = 160;
    // Proportion of the arc radius
    public static final float STROKE_RADIUS_PROP = 0.35f;
    public static final float INDICATOR_START_RADIUS_PROP = 0.07f;
}
