/*
 * Stand-in for the in-app update library (see i.java): how a newer part of the version is met.
 */
package b.a.a;

public enum f {
    /** Offered in a dialog that the user may dismiss. */
    OPTION
}
