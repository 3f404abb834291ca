/*
 * Builds a white overlay with a spinner above a Close button, centred in a vertical stack; the
 * button forwards its tap to the LoadingViewListener given at construction, and detach takes the
 * overlay off its parent.
 */
package jp.co.valvilio.reward.rewardsdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The overlay shown while a page loads: a spinner, and a button that closes the screen.
 */
public class LoadingPresenter extends LinearLayout {

    public LoadingPresenter(Context context, final LoadingViewListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        // Keeps taps on the overlay from passing through to the page loading underneath.
        setClickable(true);
        addView(new ProgressBar(context));
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.closeLoading();
            }
        });
        addView(close);
    }

    /**
     * Takes the overlay off the screen.
     */
    public void detach() {
        // Does nothing when the overlay has no parent.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
