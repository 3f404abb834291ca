package jp.co.valvilio.reward.rewardsdk.config.core;

/**
 * The server environment that the settings name. STG grants TLS errors; LOCAL shows HTTP error
 * pages as they come.
 */
public enum Environment {
    LOCAL,
    STG,
    PROD
}
