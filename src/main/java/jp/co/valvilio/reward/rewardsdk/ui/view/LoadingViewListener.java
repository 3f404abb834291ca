package jp.co.valvilio.reward.rewardsdk.ui.view;

/**
 * The loading overlay's close button.
 */
public interface LoadingViewListener {

    void closeLoading();
}
