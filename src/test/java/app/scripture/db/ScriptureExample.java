/*
 * Walks through the app's call order on the bundled data and prints each result. It clears the
 * databases folder, takes the singleton, and prepares while pumping the main looper until the
 * database is ready. It then opens the database, lists the books, and reads the first book's
 * chapter 1 with subheadings and commentary. Finally it searches, toggles a favourite and a mark,
 * saves and lists a note, draws a verse of the day, and closes.
 */
package app.scripture.db;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import biblia.reina.valera.rv.VenidCastigo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the app uses ScriptureDatabase, on the bundled data. Android runs here under Robolectric, so
 * this example is run as a test: mvn -q test -Dtest=ScriptureExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptureExample {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh install: the empty folder that a device has for the app's databases.
        File folder = new File("data/data/biblia.reina.valera.rv/databases");
        folder.mkdirs();
        for (File file : folder.listFiles())
            file.delete();
        ScriptureDatabase db = ScriptureDatabase.getInstance(context);
        db.prepareDatabase();
        // Waits with no time limit; idling the main looper lets the background task finish and set
        // the flag.
        while (!VenidCastigo.databaseReady) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        db.openDatabase();

        System.out.println("Books: " + db.getBookCount());
        // The range cursor is already on its first row, since the loop starts without moveToFirst.
        // Column 0 is the book id, which getChapterCount also takes.
        Cursor books = db.getBookRange(1, db.getBookCount());
        for (; !books.isAfterLast(); books.moveToNext())
            System.out.println("  " + books.getInt(0) + " " + books.getString(1)
                    + ", chapters: " + db.getChapterCount(books.getInt(0)));
        books.close();

        // Verses are read by book id, but subheadings and commentary by book number, so the id is
        // converted once: id 1 gives 10.
        int bookNumber = db.getBookNumber(1);
        System.out.println(db.getBookName(bookNumber) + " 1:");
        Cursor verses = db.getVerses(1, 1);
        for (verses.moveToFirst(); !verses.isAfterLast(); verses.moveToNext()) {
            // Column 1 is the verse number and column 4 the text.
            int verse = verses.getInt(1);
            String subheading = db.getSubheading(bookNumber, 1, verse);
            String commentary = db.getCommentary(bookNumber, 1, verse);
            if (subheading != null)
                System.out.println("  [" + subheading + "]");
            System.out.println("  " + verse + " " + verses.getString(4));
            if (commentary != null)
                System.out.println("     (" + commentary + ")");
        }
        verses.close();

        System.out.println("Search for \"tierra\" in " + db.getBookName(bookNumber) + " 1:");
        Cursor found = db.searchVerses(1, 1, "tierra");
        // Checks isClosed because searchVerses hands back a closed cursor for a query it cannot
        // use.
        for (found.moveToFirst(); !found.isClosed() && !found.isAfterLast(); found.moveToNext())
            System.out.println("  " + found.getInt(1) + " " + found.getString(4));
        found.close();

        // On a fresh install, both toggles on verse id 1 turn the state on and print true.
        System.out.println("Favourite verse 1: " + db.toggleFavorite("1"));
        System.out.println("Mark verse 1: " + db.toggleMark("1", 1));

        db.saveNote(bookNumber, 1, 1, "Leído por la mañana.");
        Cursor notes = db.getNotes();
        for (notes.moveToFirst(); !notes.isAfterLast(); notes.moveToNext())
            System.out.println("Note on " + notes.getInt(2) + ":" + notes.getInt(1) + ": "
                    + notes.getString(7) + " " + notes.getString(8));
        notes.close();

        // Draws from the least-sent rows and counts the draw in the file, so repeated runs rotate
        // through the books.
        System.out.println("Verse of the day: " + db.getRandomVerse());
        // Balances the single openDatabase above, which lets the file actually close.
        db.closeDatabase();
    }
}
