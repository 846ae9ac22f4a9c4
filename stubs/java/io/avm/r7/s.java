// Stands in for the outside update-check SDK (io.avm.r7), which cannot be had here. It keeps only
// the one call Entry makes, and that call says plainly that no update service exists.
package io.avm.r7;

/** The update-check SDK's entry point: g(activity) would check for a newer build. */
public final class s {
    private s() {}

    /** There is no update service in this build, so the check always fails with an unchecked exception. */
    public static void g(android.app.Activity a) {
        throw new UnsupportedOperationException("no update service exists here (update-check SDK stand-in)");
    }
}
