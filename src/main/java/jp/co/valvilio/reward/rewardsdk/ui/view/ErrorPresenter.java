/*
 * Builds a white overlay for a failed page with a message, a Retry button and a Close button
 * stacked and centred; each button only forwards its tap to the ErrorViewListener given at
 * construction, and detach removes the overlay from whatever parent it was added to.
 */
package jp.co.valvilio.reward.rewardsdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The overlay shown when a page fails: a message, a retry button and a close button.
 */
public class ErrorPresenter extends LinearLayout {

    public ErrorPresenter(Context context, final ErrorViewListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        // Consumes taps on the overlay itself so they do not reach the views beneath it.
        setClickable(true);
        TextView message = new TextView(context);
        message.setText("The page could not be loaded.");
        message.setTextColor(Color.BLACK);
        addView(message);
        Button retry = new Button(context);
        retry.setText("Retry");
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.retryClick();
            }
        });
        addView(retry);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.closeErrorView();
            }
        });
        addView(close);
    }

    /**
     * Takes the overlay off the screen.
     */
    public void detach() {
        // Does nothing when the overlay was never added or is already removed, so calling detach
        // twice has no effect.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
