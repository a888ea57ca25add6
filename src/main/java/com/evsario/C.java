/*
 * Shared constants: a package-prefixed broadcast action name and the key for its data extra.
 */
package com.evsario;

public final class C {

    public static final String PACKAGE = "xcell.evsario.com.odp";
    public static final String ACTION_CONTACT_PICKED = PACKAGE + ".ACTION_CONTACT_PICKED";
    public static final String DATA = "DATA";

    private C() {}
}
