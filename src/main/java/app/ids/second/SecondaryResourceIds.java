package app.ids.second;

/**
 * Secondary Resource Ids
 */
public final class SecondaryResourceIds {

    /**
     * Callers inline this compile-time constant, so editing it without recompiling them leaves
     * stale values.
     */
    public static final int resId = 2131297004;

}
