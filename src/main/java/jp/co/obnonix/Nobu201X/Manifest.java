/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package jp.co.obnonix.Nobu201X;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.obnonix.Nobu201X.permission.C2D_MESSAGE";
    }
}
