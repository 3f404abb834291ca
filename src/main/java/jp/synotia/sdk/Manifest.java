/*
 * Declares one permission name string as a constant for use in code.
 */
package jp.synotia.sdk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.co.example.app.permission.C2D_MESSAGE";
  }
}
