/*
 * Stand-in for the in-app update library (see i.java): when the check runs.
 */
package b.a.a;

public enum j {
    IMMEDIATELY
}
