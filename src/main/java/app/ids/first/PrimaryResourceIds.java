package app.ids.first;

/**
 * Primary Resource Ids
 */
public final class PrimaryResourceIds {

    /**
     * Compile-time constant that callers copy into their own code, so they need recompiling after
     * any change.
     */
    public static final int resId = 2131886437;

}
