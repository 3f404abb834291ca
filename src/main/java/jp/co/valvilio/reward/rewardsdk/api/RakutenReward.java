package jp.co.valvilio.reward.rewardsdk.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.session.RewardSessionManager;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardListener;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardMissionDataListener;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSigninListener;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSignoutListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.manager.AppCodeHelper;
import jp.co.valvilio.reward.rewardsdk.manager.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.manager.SigninManager;
import jp.co.valvilio.reward.rewardsdk.manager.SignoutManager;
import jp.co.valvilio.reward.rewardsdk.config.core.ConfigManager;
import jp.co.valvilio.reward.rewardsdk.util.DateFormatter;
import jp.co.valvilio.reward.rewardsdk.util.OsVersionChecker;
import jp.co.valvilio.reward.rewardsdk.network.api.RewardApiClient;
import jp.co.valvilio.reward.rewardsdk.network.callback.RpgClientCallback;
import jp.co.valvilio.reward.rewardsdk.preference.PreferenceStore;
import jp.co.valvilio.reward.rewardsdk.preference.UiSettings;

/**
 * <p>Rakuten Reward Singleton Interface</p>
 * <p/>
 * <p>
 * The interface provides access to the features of the Reward SDK and stores
 * state (status, current user data, ui enabled/disabled).
 * </p>
 * <p/>
 */
public class RakutenReward {

    private static RakutenReward sInstance;
    private RakutenRewardUser mRewardUser = new RakutenRewardUser();
    private RakutenRewardListener mListener;
    private boolean mOptOut;
    private boolean mUiEnabled;
    private String mUserAgent;

    //default Status is Offline
    private Status mStatus = Status.OFFLINE;

    /**
     * Get the user data object.
     *
     * @return The latest available user data
     */
    public RakutenRewardUser getUser() {
        return mRewardUser;
    }

    /**
     * Opens the sign-in page.
     *
     * @return true if the sign-in page was opened
     */
    public boolean openSignin() {
        boolean isSigninOpened = false;
        if (!OsVersionChecker.isAndroid4()) {
            if (mStatus != Status.APPCODEINVALID) {
                RewardActionManager.getInstance().openSignin();
                isSigninOpened = true;
            } else {
                Log.d("RakutenReward", "Invalid AppCode Please check");
            }
        } else {
            Log.d("RakutenReward", "Android 4 does not support openSignin");
            RewardSessionManager.getInstance().showUnsupportedMessage();
        }
        return isSigninOpened;
    }

    /**
     * <p>Performs the user sign-in.</p>
     *
     * @param context        The context.
     * @param name           The member's sign-in name.
     * @param password       The member's password.
     * @param signinListener The listener to receive callbacks; ignored if null.
     * @return true if the sign-in was started
     */
    public boolean doSignin(Context context, String name, String password, RakutenRewardSigninListener signinListener) {
        boolean isSigninSuccess = false;
        if (!OsVersionChecker.isAndroid4()) {
            if (signinListener != null) {
                SigninManager.getInstance(context).setListener(signinListener);
            }
            SigninManager.getInstance(context).signin(name, password);
            isSigninSuccess = true;
        } else {
            Log.d("RakutenReward", "Android 4 does not support doSignin");
        }
        return isSigninSuccess;
    }

    /**
     * <p>Performs the sign-out of the current user.</p>
     *
     * @param context         The context.
     * @param signoutListener The listener to receive callbacks; ignored if null.
     * @return true if the sign-out was started
     */
    public boolean doSignout(Context context, RakutenRewardSignoutListener signoutListener) {
        boolean isSignoutSuccess = false;
        if (!OsVersionChecker.isAndroid4()) {
            if (signoutListener != null) {
                SignoutManager.getInstance(context).setListener(signoutListener);
            }
            SignoutManager.getInstance(context).signout();
            isSignoutSuccess = true;
        } else {
            Log.d("RakutenReward", "Android 4 does not support doSignout");
        }
        return isSignoutSuccess;
    }

    /**
     * cancelSignin Interrupt pending sign-in
     *
     * @return boolean isDidSigninCancelled
     */
    public boolean cancelSignin() {
        boolean isSigninCancelled = false;
        if (!OsVersionChecker.isAndroid4()) {
            SigninManager.getInstance(null).cancel();
            isSigninCancelled = true;
        } else {
            Log.d("RakutenReward", "Android 4 does not support cancelSignin");
        }
        return isSigninCancelled;
    }

    /**
     * cancelSignout Interrupt pending sign-out
     *
     * @return boolean isDidCancelSignout
     */
    public boolean cancelSignout() {
        boolean isDidCancelSignout = false;
        if (!OsVersionChecker.isAndroid4()) {
            SignoutManager.getInstance(null).cancel();
            isDidCancelSignout = true;
        } else {
            Log.d("RakutenReward", "Android 4 does not support cancelSignout");
        }
        return isDidCancelSignout;
    }

    /**
     * Report an action that might impact user rewards.
     *
     * @param actionUrl The action to be reported
     *
     * @return boolean
     */
    public boolean logAction(String actionUrl) {
        boolean isActionDispatched = false;
        if (!OsVersionChecker.isAndroid4()) {
            if (mStatus != Status.APPCODEINVALID) {
                RewardActionManager.getInstance().logAction(actionUrl, 0);
                isActionDispatched = true;
            } else {
                Log.d("RakutenReward", "Invalid AppCode Please check");
            }
        } else {
            Log.d("RakutenReward", "Android 4 does not support logAction");
        }
        return isActionDispatched;
    }

    /**
     * Use openPortal to open reward portal.
     *
     * @return boolean is openedportal
     */
    public boolean openPortal() {
        boolean isOpenedPortal = false;
        if (!OsVersionChecker.isAndroid4()) {
            if (mStatus != Status.APPCODEINVALID) {
                RewardActionManager.getInstance().openPortal();
                isOpenedPortal = true;
            } else {
                Log.d("RakutenReward", "Invalid AppCode Please check");
            }
        } else {
            Log.d("RakutenReward", "Android 4 does not support openPortal");
            RewardSessionManager.getInstance().showUnsupportedMessage();
        }
        return isOpenedPortal;
    }

    /**
     * Allows to read a ui enabled/disabled state.
     *
     * @return If the SDK ui is used or not
     * @see #setUiEnabled(android.content.Context, boolean)
     */
    public boolean isUiEnabled() {
        return mUiEnabled;
    }

    /**
     * Synchronizes the AppCode with the SDK.
     *
     * @param context the activity.
     * @deprecated
     */
    @Deprecated
    public void syncAppCode(Activity context) {
        if (!OsVersionChecker.isAndroid4()) {
            if (context != null) {
                Context applicationContext = context.getApplicationContext();
                AppCodeHelper.getInstance(applicationContext).register(applicationContext);
                RewardSessionManager.getInstance().bindActivity(context);
                RewardSessionManager.getInstance().startSession(context);
            }
        } else {
            Log.d("RakutenReward", "Android 4 does not support syncAppCode");
        }
    }

    /**
     * Synchronizes the user data with the SDK.
     *
     * @deprecated
     */
    @Deprecated
    public void syncUserData() {
        if (!OsVersionChecker.isAndroid4()) {
            RewardActionManager.getInstance().syncUserData(false, null, null);
        } else {
            Log.d("RakutenReward", "Android 4 does not support syncUserData");
        }
    }

    /**
     * Synchronize appData between the SDK and the server.
     *
     * @deprecated
     */
    @Deprecated
    public void syncAppData(Context context) {
        if (!OsVersionChecker.isAndroid4()) {
            String appCode = AppCodeHelper.getInstance(context).getAppCode();

            if (!AppCodeHelper.isValidAppCode(appCode)) {
                RewardSessionManager.getInstance().setStatus(Status.APPCODEINVALID);
            }

            String savedAppCode = PreferenceStore.getAppCode(context);

            if(!appCode.equals(savedAppCode)){
                RewardApiClient.sendAppCodeUpdate(ConfigManager.getInstance().getValue("rewardhost"),RewardApiClient.getToken());
            }

            try {
                RewardApiClient.sendAppData(ConfigManager.getInstance().getValue("rewardhost"), appCode, DateFormatter.formatDate(new Date()), RewardApiClient.getToken());
            } catch (UnsupportedEncodingException e) {
                //Appcode style is wrong
                Log.w("RakutenReward", "Appcode style is wrong");
            }
        } else {
            Log.d("RakutenReward", "Android 4 does not support syncAppData");
        }
    }

    /**
     * Synchronizes the mission data with the SDK.
     *
     * @param listener callback interface.
     * @deprecated
     */
    @Deprecated
    public void syncMissionData(final RakutenRewardMissionDataListener listener) {
        RewardActionManager.getInstance().setMissionCallback(new RpgClientCallback() {
            @Override
            public void rpgclientcallback() {
                listener.updateMissionData();
            }
        });
    }

    /**
     * Returns whether a notification is currently presented.
     *
     * @return true if a notification is presented.
     */
    public boolean isNotificationPresented() {
        return RewardSessionManager.getInstance().hasNotification();
    }

    /**
     * Enables/Disables the default ui if exists.
     *
     * @param context   The context.
     * @param uiEnabled Flag to control whether to show ui.
     * @see #isUiEnabled()
     */
    public void setUiEnabled(Context context, boolean uiEnabled) {
        UiSettings.setUiEnabled(context, uiEnabled);
        syncUiEnabled(uiEnabled);
    }

    /**
     * sync UiEnabled
     *
     * @param uiEnabled
     */
    public void syncUiEnabled(boolean uiEnabled) {
        this.mUiEnabled = uiEnabled;
    }

    /**
     * Allows to read a optOut state.
     *
     * @return variable of incentive program participation
     * @see #setOptedOut(boolean)
     */
    public boolean isOptedOut() {
        return mOptOut;
    }

    /**
     * Allows to set a optOut state.
     *
     * @param optOut the state of incentive program participation
     */
    public void setOptedOut(boolean optOut) {
        mOptOut = optOut;
    }

    /**
     * Gets the state of the library.
     *
     * @return variable of library state.
     * @see RakutenReward#setStatus(jp.co.valvilio.reward.rewardsdk.api.status.Status)
     */
    public Status getStatus() {
        return mStatus;
    }

    /**
     * Sets the state of the library to the provided value.
     *
     * @param status the state of the library.
     * @see #getStatus()
     */
    public void setStatus(Status status) {
        mStatus = status;
    }

    /**
     * Gets the singleton instance of the RakutenReward class.
     *
     * @return The RakutenReward instance
     */
    public static synchronized RakutenReward getInstance() {
        if (sInstance == null) {
            sInstance = new RakutenReward();
        }
        return sInstance;
    }

    /**
     * Private constructor.
     */
    private RakutenReward() {

    }

    /**
     * Returns the version of the Reward SDK.
     *
     * @return The Reward SDK version
     */
    public String getVersion() {
        return "2.3";
    }

    /**
     * Gets the current callback handler
     *
     * @return The handler set or null if not set.
     */
    public RakutenRewardListener getListener() {
        return mListener;
    }

    /**
     * Sets the callback handler.
     *
     * @param listener The handler to route the callbacks to
     */
    public void setListener(RakutenRewardListener listener) {
        this.mListener = listener;
    }

    /**
     * Allows to change the user agent of the Webview of the RakutenReward UI.
     *
     * @param userAgent The user agent to use in the webview.
     */
    public void setUserAgent(String userAgent) {
        this.mUserAgent = userAgent;
    }


    /**
     * Used by the webview to get the user agent to set up in the webview.
     *
     * @return The custom user agent set by the user
     */
    public String getCustomUserAgent() {
        return mUserAgent;
    }

    public void removeSigninListener() {
        SigninManager.getInstance(null).setListener(null);
    }

    public void removeSignoutListener() {
        SignoutManager.getInstance(null).setListener(null);
    }

    /**
     * Sets user into singleton
     *
     * @param user The user to be set
     */
    public void setUser(RakutenRewardUser user) {
        this.mRewardUser = user;
    }

}
