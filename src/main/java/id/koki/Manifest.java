/*
 * Holds the custom permission name used for cloud-to-device messages.
 */
package id.koki;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "id.koki.permission.C2D_MESSAGE";
    }
}
