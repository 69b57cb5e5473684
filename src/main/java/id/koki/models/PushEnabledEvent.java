/*
 * isPushEnabled returns true only when the stored int equals 1.
 */
package id.koki.models;

public class PushEnabledEvent {
    private int isPushEnabled;

    public boolean isPushEnabled() {
        return isPushEnabled == 1;
    }
}
