/*
 * Declares the custom C2D_MESSAGE permission name as a string constant.
 */
package ru.dalvito.smartsocket2;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE=
                "ru.dalvito.smartsocket2.permission.C2D_MESSAGE";
    }
}
