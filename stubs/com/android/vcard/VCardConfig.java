/*
 * Stand-in for the vCard library's VCardConfig (no registry serves it): the one type constant the
 * callers pass to the composers.
 */
package com.android.vcard;

/**
 * Only this one constant exists here; the library's VCardConfig defines many more types and flags.
 */
public class VCardConfig {
    /** vCard 2.1, the type the composers here write. */
    public static final int VCARD_TYPE_DEFAULT = 0;

    private VCardConfig() {
    }
}
