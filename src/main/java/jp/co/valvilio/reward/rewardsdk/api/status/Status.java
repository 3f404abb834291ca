package jp.co.valvilio.reward.rewardsdk.api.status;

/**
 * States of the SDK. Unity receives the ordinal, so the order stays as it is.
 */
public enum Status {
    /** No session with the reward server (before a session, or the server could not be reached). */
    OFFLINE,
    /** The server accepted the app code; actions, claims and the web screens work. */
    ONLINE,
    /** The app code is empty or the server does not know it. */
    APPCODEINVALID
}
