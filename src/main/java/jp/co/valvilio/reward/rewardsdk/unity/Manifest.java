/*
 * Holds the C2D_MESSAGE permission name as a constant that code can reference.
 */
package jp.co.valvilio.reward.rewardsdk.unity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.example.game.permission.C2D_MESSAGE";
    }
}
