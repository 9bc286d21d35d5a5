package com.dalvoza.bubutrip;

/**
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
public final class Manifest {
    public  static final class permission {
        public static final String C2D_MESSAGE = "com.dalvoza.bubutrip.permission.C2D_MESSAGE";
    }
}
