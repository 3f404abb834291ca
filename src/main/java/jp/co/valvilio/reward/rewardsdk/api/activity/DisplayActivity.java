package jp.co.valvilio.reward.rewardsdk.api.activity;

import android.app.Activity;

/**
 * Base of the SDK's screens. It sets no content in onCreate, so that subclasses may still request
 * window features there.
 */
public class DisplayActivity extends Activity {
}
