package jp.co.valvilio.reward.rewardsdk.ui.view;

/**
 * The error overlay's buttons.
 */
public interface ErrorViewListener {

    void retryClick();

    void closeErrorView();
}
