/*
 * Holds the app's custom permission name strings as constants in a nested permission class.
 */
package net.dranolia.cmaapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.relianceco.cma.allen.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.relianceco.cma.allen.permission.UA_DATA";
    }
}
