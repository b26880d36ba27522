/*
 * Static fields last for the whole process, so the tests reset them by hand before each new start.
 */
package biblia.reina.valera.rv;

/**
 * App-wide state that ScriptureDatabase reads and writes.
 */
public class VenidCastigo {

    public static String textKey;

    public static boolean databaseReady;

    public static int randomVerseRetries;

}
