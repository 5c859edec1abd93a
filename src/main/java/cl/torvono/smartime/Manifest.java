/*
 * Exposes the app's custom C2D_MESSAGE permission name as a nested constant.
 */
package cl.torvono.smartime;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "cl.torvono.smartime.permission.C2D_MESSAGE";
  }
}
