/*
 * Tests ScriptureDatabase under Robolectric against the bundled bible.db asset, which holds three
 * books: Génesis, Salmos and Juan, numbered 10, 230 and 500. Each test starts from an empty
 * databases folder and a new singleton. It then calls prepare, which starts the copy or upgrade
 * and pumps the main looper until VenidCastigo.databaseReady turns true. Only after that does it
 * open the file. Query results are read through column, and some checks open the file directly to
 * see tables the class does not expose.
 */
package app.scripture.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import biblia.reina.valera.rv.VenidCastigo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class ScriptureDatabaseTest {

    /**
     * A path relative to the working directory. ScriptureDatabase is expected to write its file
     * here, and several tests read or overwrite this file directly.
     */
    private static final String DB_PATH = "data/data/biblia.reina.valera.rv/databases/bible.db";
    /**
     * The markup that searchVerses puts before every match; each match is closed with
     * </font></span>.
     */
    private static final String MATCH_START = "<span style='background-color: #ffeb3b'><font color='#b71c1c'>";

    private Context context;
    private ScriptureDatabase db;

    @Before
    public void freshInstall() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File dir = new File(DB_PATH).getParentFile();
        // listFiles gives null while the folder does not exist yet, as on the first run. The
        // folder is emptied so every test sees a fresh install.
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
        dir.mkdirs();
        newStart();
    }

    @After
    public void closeFile() {
        // Releases the singleton's file handle so the next test's newStart does not inherit an
        // open connection.
        db.close();
    }

    // Robolectric keeps static fields between tests: each start gets a new instance, as a new
    // process would.
    private void newStart() throws Exception {
        Field instance = ScriptureDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Without this reset, the flag left true by the previous test would make prepare return
        // before any work was done.
        VenidCastigo.databaseReady = false;
        VenidCastigo.randomVerseRetries = 0;
        db = ScriptureDatabase.getInstance(context);
    }

    private void prepare() throws InterruptedException {
        db.prepareDatabase();
        // Polls for at most 1000 rounds of 10 ms, about ten seconds. Each round idles the main
        // looper, because the background task waits for it before readiness is set.
        for (int i = 0; i < 1000 && !VenidCastigo.databaseReady; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test instead of letting it go on against a database that never became ready.
        assertTrue(VenidCastigo.databaseReady);
    }

    private void ready() throws InterruptedException {
        prepare();
        db.openDatabase();
    }

    private static List<Integer> column(Cursor cursor, String name) {
        List<Integer> values = new ArrayList<>();
        // Moves to the first row itself, so callers may pass a cursor in any position. It always
        // closes the cursor afterwards.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            values.add(cursor.getInt(cursor.getColumnIndexOrThrow(name)));
        cursor.close();
        return values;
    }

    @Test
    public void prepareCopiesTheBundledFileThenTakesTheFastPath() throws Exception {
        prepare();
        assertTrue(new File(DB_PATH).isFile());
        // The copy records the number of books in preferences: three for the bundled data.
        assertEquals(3, AppSettings.INSTANCE.getPreferences(context).getInt("bookTotal", 0));

        db.close();
        newStart();
        db.prepareDatabase();
        // Ready at once: the background task would wait for the main looper.
        assertTrue(VenidCastigo.databaseReady);
    }

    @Test
    public void prepareRunsTheUpgradeScriptOnAFileWithoutBless() throws Exception {
        // Builds a copy of the asset without the bless table, so that prepare has to run the
        // upgrade path instead of the plain copy.
        try (InputStream in = context.getAssets().open("bible.db");
             OutputStream out = new FileOutputStream(DB_PATH)) {
            in.transferTo(out);
        }
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DROP TABLE bless");
        file.close();

        ready();
        assertTrue(AppSettings.INSTANCE.getPreferences(context).getBoolean("isUpgraded", false));
        file = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        // The upgrade refills bless with one row per book, in id order: 10, 230, 500.
        assertEquals(List.of(10, 230, 500), column(file.rawQuery("SELECT book FROM bless ORDER BY id", null), "book"));
        file.close();
    }

    @Test
    public void booksAndChapters() throws Exception {
        ready();
        // Book ids and book numbers are different keys: id 2 and number 230 both name Salmos, and
        // getBookRange(2, 3) includes both ends.
        assertEquals("Salmos", db.getBookName(230));
        assertEquals("Salmos", db.getBookNameById(2));
        assertEquals(2, db.getBookId(230));
        assertEquals(230, db.getBookNumber(2));
        assertEquals(List.of(2, 3), column(db.getBookRange(2, 3), "_id"));
        assertEquals(2, db.getChapterCount(1));
        assertEquals(List.of(1, 2), column(db.getChapters(1), "capitulo"));
    }

    @Test
    public void readAChapter() throws Exception {
        ready();
        assertEquals(List.of(1, 2, 3), column(db.getVerses(1, 1), "numero"));
        // getVerse takes the book number and returns a cursor already on its row. Column 0 is the
        // verse id (8 here) and column 4 is the text.
        Cursor verse = db.getVerse(500, 3, 16);
        assertEquals(8, verse.getInt(0));
        assertTrue(verse.getString(4).startsWith("Porque de tal manera"));
        verse.close();
        assertEquals(List.of(16), column(db.getVerseById(8), "numero"));
        // Subheadings and commentary are looked up by book number, not book id.
        assertEquals("La creación", db.getSubheading(10, 1, 1));
        assertEquals("El amor de Dios por el mundo.", db.getCommentary(500, 3, 16));
    }

    @Test
    public void favourites() throws Exception {
        ready();
        // Takes the verse id as a string and returns the new state: true when it is added, false
        // when it is removed.
        assertTrue(db.toggleFavorite("8"));
        assertEquals(List.of(8), column(db.getFavoriteVerses(), "_id"));
        assertFalse(db.toggleFavorite("8"));
        assertEquals(List.of(), column(db.getFavoriteVerses(), "_id"));
    }

    @Test
    public void marks() throws Exception {
        ready();
        assertTrue(db.toggleMark("8", 1));
        assertEquals(List.of(8), column(db.getMarkedVerses(), "_id"));
        assertFalse(db.toggleMark("8", 1));
        assertEquals(List.of(), column(db.getMarkedVerses(), "_id"));
    }

    @Test
    public void notes() throws Exception {
        ready();
        db.saveNote(500, 3, 16, "first");
        // A second save on the same verse replaces the first one, so only "second" remains, as the
        // count of 1 below shows.
        db.saveNote(500, 3, 16, "second");
        // getNoteText joins text, timestamp and note id with '|'. The pipe is escaped because
        // split takes a regular expression.
        String[] note = db.getNoteText(500, 3, 16).split("\\|");
        assertEquals("second", note[0]);
        assertEquals(String.valueOf(db.findNoteId(500, 3, 16)), note[2]);

        Cursor notes = db.getNotes();
        assertEquals(1, notes.getCount());
        notes.moveToFirst();
        assertEquals(8, notes.getInt(0));
        assertEquals("second", notes.getString(7));
        // Rebuilds the expected display form from the stored timestamp, the same way
        // AppSettings.formatDate does. getNotes shows that form in parentheses in column 8.
        String shown = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(note[1]));
        assertEquals("(" + shown + ")", notes.getString(8));
        notes.close();

        db.deleteNote(Integer.parseInt(note[2]));
        // After deletion by note id, the verse has no note text at all, not an empty string.
        assertNull(db.getNoteText(500, 3, 16));
        assertEquals(0, db.getNotes().getCount());

        // Every note's verse cursor is closed, not only the last one's.
        db.saveNote(10, 1, 1, "a");
        db.saveNote(10, 1, 2, "b");
        // Drops anything recorded earlier, so the empty list below concerns only the cursors
        // opened by this getNotes call with two notes present.
        ShadowCloseGuard.reset();
        db.getNotes().close();
        assertEquals(List.of(), ShadowCloseGuard.getErrors());
    }

    @Test
    public void searchWrapsEveryMatchAndLeavesOtherVersesOut() throws Exception {
        ready();
        // The query matches regardless of case, while each match keeps the verse's own case inside
        // the markup. Only verse 3 of Génesis 1 contains "luz".
        Cursor found = db.searchVerses(1, 1, "LUZ");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals(3, found.getInt(1));
        assertEquals("Y dijo Dios: Sea la " + MATCH_START + "luz</font></span>: y fué la "
                + MATCH_START + "luz</font></span>.", found.getString(4));
        found.close();
    }

    @Test
    public void verseOfTheDayComesFromTheLeastSent() throws Exception {
        ready();
        Map<String, List<String>> picked = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            List<String> verse = db.getRandomVerse();
            // Index 3 of each pick is the book name, so keying by it shows which book every call
            // chose. Three calls reach three different books only because the pick favours the
            // least-sent row.
            picked.put(verse.get(3), verse);
        }
        assertEquals(Set.of("Génesis", "Salmos", "Juan"), picked.keySet());
        assertEquals(List.of("1", "2", "23", "Salmos", "Jehová es mi pastor; nada me faltará."),
                picked.get("Salmos"));
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        // After three draws every bless row has been sent exactly once.
        assertEquals(List.of(1, 1, 1), column(file.rawQuery("SELECT sent FROM bless", null), "sent"));
        file.close();
    }

    @Test
    public void aFileThatIsNotADatabaseIsReplacedByTheCopy() throws Exception {
        try (OutputStream out = new FileOutputStream(DB_PATH)) {
            // Writes bytes that SQLite cannot open, so prepare must discard the file and copy the
            // asset again.
            out.write("not a database".getBytes());
        }
        ready();
        assertEquals(3, db.getBookCount());
    }

    @Test
    public void anUnknownBookGivesNothing() throws Exception {
        ready();
        // An unknown book number yields an empty cursor rather than null, while getBookName yields
        // null.
        Cursor verse = db.getVerse(999, 1, 1);
        assertEquals(0, verse.getCount());
        verse.close();
        assertNull(db.getBookName(999));
    }

    @Test
    public void searchTakesTheQueryLiterally() throws Exception {
        ready();
        // As a pattern, "luz." would match "luz:" too.
        Cursor found = db.searchVerses(1, 1, "luz.");
        found.moveToFirst();
        assertEquals("Y dijo Dios: Sea la luz: y fué la " + MATCH_START + "luz.</font></span>",
                found.getString(4));
        found.close();
        // An unbalanced bracket does not throw. It gives back a cursor that is already closed, so
        // callers must check isClosed before moving it.
        assertTrue(db.searchVerses(1, 1, "[").isClosed());
    }

    @Test
    public void aMissingSubheadingOrCommentaryGivesNull() throws Exception {
        ready();
        assertNull(db.getSubheading(10, 2, 1));
        assertEquals("Dios crea el cielo y la tierra de la nada.", db.getCommentary(10, 1, 1));
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Drops comentarios behind the class's back. getCommentary then reports null instead of
        // failing.
        file.execSQL("DROP TABLE comentarios");
        file.close();
        assertNull(db.getCommentary(10, 1, 1));
    }

    @Test
    public void aMarkOtherThanOneCountsAsMarked() throws Exception {
        ready();
        assertTrue(db.toggleMark("8", 2));
        assertTrue(db.isMarked("8"));
        // Cleared by the next toggle, whatever its value.
        assertFalse(db.toggleMark("8", 1));
        assertFalse(db.isMarked("8"));
    }

    @Test
    public void theFileStaysOpenUntilTheLastClose() throws Exception {
        prepare();
        // Opens are counted, so two calls to openDatabase need two calls to closeDatabase before
        // the file actually shuts.
        db.openDatabase();
        db.openDatabase();
        db.closeDatabase();
        assertTrue(db.isDatabaseOpen());
        db.closeDatabase();
        assertFalse(db.isDatabaseOpen());
    }
}
