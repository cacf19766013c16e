/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.priredor.b2b.abb;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.priredor.b2b.abb.permission.C2D_MESSAGE";
    }
}
