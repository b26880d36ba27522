/*
 * Holds two integer resource identifiers as compile-time constants, inlined wherever referenced.
 */
package app.ids.third;

/**
 * Tertiary Resource Ids
 */
public final class TertiaryResourceIds {

    public static final int firstResId = 2131296818;

    public static final int secondResId = 2131296967;

}
