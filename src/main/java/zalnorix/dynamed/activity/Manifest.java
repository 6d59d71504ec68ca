/*
 * Exposes one permission name string, prefixed with the application package, as a constant.
 */
package zalnorix.dynamed.activity;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "zalnorix.dynamed.activity.permission.C2D_MESSAGE";
  }
}
