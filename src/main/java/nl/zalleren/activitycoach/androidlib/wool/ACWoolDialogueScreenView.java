/*
 * Compound view that shows an agent's picture and name, a statement, and a container for reply
 * views. Each of the three constructors passes its arguments to FrameLayout and then calls init,
 * which inflates the dialogue-screen layout into this view and caches its four child views. The
 * getters and setters read and write those children directly, and callers fill the reply
 * LinearLayout themselves through getReplyContainer.
 */
package nl.zalleren.activitycoach.androidlib.wool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledToFitTextView;

public class ACWoolDialogueScreenView extends FrameLayout {
    private ImageView agentImageView;
    private TextView agentNameView;
    private ScaledToFitTextView statementView;
    private LinearLayout replyContainer;

    public ACWoolDialogueScreenView(Context context) {
        super(context);
        init(context);
    }

    public ACWoolDialogueScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ACWoolDialogueScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        // Inflating with this view as parent but attachToRoot false supplies the layout parameters
        // from this FrameLayout, and addView then attaches the view once.
        View view = li.inflate(R.layout.wool_view_dialogue_screen, this, false);
        addView(view);

        agentImageView = view.findViewById(R.id.agent_image);
        // Clips the drawn image to the view's outline shape.
        agentImageView.setClipToOutline(true);
        agentNameView = view.findViewById(R.id.agent_name);
        statementView = view.findViewById(R.id.statement);
        replyContainer = view.findViewById(R.id.replies);
    }

    public Drawable getAgentImage() {
        return agentImageView.getDrawable();
    }

    public void setAgentImage(Drawable agentImage) {
        agentImageView.setImageDrawable(agentImage);
        // invalidate asks for a redraw with the new drawable.
        agentImageView.invalidate();
    }

    public String getAgentName() {
        // Converts the displayed CharSequence to a String, so any styling spans are dropped.
        return agentNameView.getText().toString();
    }

    public void setAgentName(String agentName) {
        agentNameView.setText(agentName);
        agentNameView.invalidate();
    }

    public CharSequence getStatement() {
        return statementView.getText();
    }

    public void setStatement(CharSequence statement) {
        statementView.setText(statement);
        statementView.invalidate();
    }

    /**
     * Exposes the scaled text view itself so callers can change it beyond setStatement.
     */
    public ScaledToFitTextView getStatementView() {
        return statementView;
    }

    public LinearLayout getReplyContainer() {
        return replyContainer;
    }
}
