/*
 * Builds the Diary Taakgroep main page in code instead of from a layout. When ScreenManager
 * reports the project main fragment as not visible, it returns a blank page. Otherwise it stacks a
 * tinted background image above a weighted content column. The column holds a centred "no
 * questions" message on a dialog background, placed between two spacers, with a running-figure
 * image at the bottom. All sizes go through the scaled view helpers, so the numbers here are
 * scaled units, not pixels.
 */
package nl.zalleren.activitycoach.androidlib.project.diarytaakgroep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.builder.BackgroundImageBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

/**
 * Main fragment for the Diary Taakgroep project. It displays a "no questions
 * available" message.
 */
public class DiaryTaakgroepFragment extends ActivityCoachFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context context = getContext();
        // The blank page is a cheap placeholder; none of the views below are built in this case.
        if (!ScreenManager.isProjectMainFragmentVisible(context)) {
            return ViewBuilder.createBlankPage(context);
        }

        ScaledViewUtils scaledUtils = new ScaledViewUtils(context);

        LinearLayoutBuilder mainLayoutBuilder = LinearLayoutBuilder
                .createVertical(context).setPageRoot();
        ScaledLinearLayout mainLayout = mainLayoutBuilder.getView();

        BackgroundImageBuilder bgImageBuilder =
                BackgroundImageBuilder.createTinted(context)
                        .setScaledMargin(0, 40, 0, 0);
        mainLayoutBuilder.addView(bgImageBuilder.getView());

        // Height 0 with weight 1 makes the content column take all height left after the
        // background image.
        LinearLayoutBuilder contentLayoutBuilder =
                LinearLayoutBuilder.createVertical(context)
                        .setSize(ViewBuilder.MATCH_PARENT, 0).setWeight(1)
                        .setBackgroundTinted();
        mainLayoutBuilder.addView(contentLayoutBuilder.getView());

        // This spacer has weight 1 and the one after the text has weight 2. Free height is split
        // 1:2, so with 300 units free the text sits 100 below the top and 200 above the image.
        View spacer = new View(context);
        new ViewBuilder(spacer).setSize(ViewBuilder.MATCH_PARENT, 0).setWeight(1);
        contentLayoutBuilder.addView(spacer);

        // The page margin from the dimension resource is applied on all four sides of the message
        // box.
        float margin = mainLayoutBuilder.getScaledDim(
                R.dimen.page_horizontal_margin);
        TextViewBuilder textViewBuilder = TextViewBuilder.create(context)
                .setSizeMatchWrap().setScaledMargin(margin, margin, margin,
                        margin)
                .setScaledPadding(16, 16, 16, 16)
                .applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
                .setFontResource(R.font.oswald_regular);
        ScaledTextView textView = textViewBuilder.getView();
        textView.setText(I18n.t(context, "no_questions_available"));
        textView.setScaledTextSize(24);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // The raw dialog background is scaled before use, so it matches the scaled text size and
        // padding.
        Drawable dialogBg = scaledUtils.getScaledDrawable(R.raw.bg_dialog);
        textView.setBackground(dialogBg);
        contentLayoutBuilder.addView(textView);

        spacer = new View(context);
        new ViewBuilder(spacer).setSize(ViewBuilder.MATCH_PARENT, 0).setWeight(2);
        contentLayoutBuilder.addView(spacer);

        // The image is 50 by 79 scaled units, centred, with 16 below it so it does not touch the
        // bottom edge.
        ImageViewBuilder imageNothingBuilder = ImageViewBuilder.create(context)
                .setScaledSize(50, 79).setLayoutGravity(Gravity.CENTER_HORIZONTAL)
                .setImageResource(R.drawable.rrd_running_man)
                .setScaledMargin(0, 0, 0, 16);
        contentLayoutBuilder.addView(imageNothingBuilder.getView());

        // The page root is returned, not the content column, so the background image stays part of
        // the page.
        return mainLayout;
    }
}
