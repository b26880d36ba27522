/*
 * Provides all reads and writes for one SQLite scripture database: verses, books, subheadings,
 * commentary, notes, favorites, marks and a table of verses handed out at random. prepareDatabase
 * checks the file on disk and, when it is missing or the bless table has not been loaded, runs a
 * background task that copies the bundled database or runs the bundled SQL script, then sets the
 * ready flags. Queries share one SQLiteDatabase field, opened by openDatabase and closed by
 * closeDatabase, which count calls so that only the first open and the matching last close touch
 * the file. Book lookups are cached in SharedPreferences per id, and stored text goes through
 * settings.decodeText with VenidCastigo.textKey before most methods return it. Methods that use
 * the field without opening it, such as getVerses, need openDatabase to have been called first.
 */
package app.scripture.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.reina.valera.rv.R;
import biblia.reina.valera.rv.VenidCastigo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * The helper's onCreate and onUpgrade do nothing here; the file is opened by its path in
 * openDatabase, not through getReadableDatabase or getWritableDatabase.
 */
public class ScriptureDatabase extends SQLiteOpenHelper {

    /**
     * Single shared instance from getInstance, built with the first Context passed in.
     */
    private static ScriptureDatabase instance;
    private final AppSettings settings = AppSettings.INSTANCE;
    private final ErrorLogger logger = ErrorLogger.INSTANCE;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the file is opened when this
     * goes from 0 to 1 and closed when it returns to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * Handle used by every query; null until the first successful open, and it may still refer to
     * a closed database, which is why lookups test isOpen as well as null.
     */
    private SQLiteDatabase database;
    /**
     * Copy of the "isUpgraded" preference, read at construction and refreshed by runUpgrade and
     * getRandomVerse; prepareDatabase tests this copy.
     */
    private boolean upgraded;
    private Context context;
    private SharedPreferences prefs;

    /**
     * Loads the upgrade flag and the decoding key from preferences; the key goes into the static
     * VenidCastigo.textKey that every decodeText call in this class reads, and it is "DEFAULT"
     * when nothing is stored.
     */
    public ScriptureDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = settings.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        VenidCastigo.textKey = prefs.getString("gcargosSimien", "DEFAULT");
        // Called for its side effect: it creates the app's databases folder.
        context.getDatabasePath("bible.db");
    }

    // Creates the bless table and fills it from the bundled SQL script, once.
    private void runUpgrade() {
        // Reads the stored flag instead of the field, so a value written since construction is
        // seen.
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            String sql;
            try {
                // Opening through the counter lets the closeDatabase in the finally block balance
                // it.
                openDatabase();
                // Every statement of the script commits together, and with WAL set in
                // openDatabase, readers on other connections can keep going while it runs.
                database.beginTransactionNonExclusive();
                // Column order matters: getRandomVerse reads id, book, chapter, verse and sent by
                // position 0 to 4, and sent counts how often a row has been handed out.
                sql = "CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY " +
                        "KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) " +
                        "NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);";
                database.execSQL(sql);
                InputStream inputStream = context.getResources().getAssets().open("bless.sql");
                String schema = readStream(inputStream);
                // Each line of bless.sql is run as one statement, so the script needs exactly one
                // complete statement per line; a statement split over two lines would reach
                // execSQL in pieces.
                Scanner s = new Scanner(schema);
                while (s.hasNextLine()) {
                    sql = s.nextLine();
                    database.execSQL(sql);
                }
                s.close();
            } catch (IOException ioe) {
                logger.log(context, "DB Helper", "Add update", "Error: " + ioe);
                ioe.printStackTrace();
            } finally {
                // Marks the transaction successful before endTransaction so the statements commit,
                // and closes only after endTransaction while the connection is still usable.
                database.setTransactionSuccessful();
                database.endTransaction();
                closeDatabase();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 text in 2048-character chunks and closes the input stream
     * even when reading throws; runUpgrade then splits the result into lines.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Left empty because the schema comes from the copied asset file and from runUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Left empty; a schema change would have to go through runUpgrade or the asset file instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized so that two threads cannot each create an instance; the Context given on the
     * first call is kept, and later Context arguments are ignored.
     */
    public static synchronized ScriptureDatabase getInstance(Context context) {
        if (instance == null)
            instance = new ScriptureDatabase(context);
        return instance;
    }

    /**
     * Overwrites the database file at the fixed path with the bundled bible.db asset in 1 KB
     * chunks; an IOException is logged and rethrown as an Error, so PrepareTask never reaches the
     * line that stores isUpgraded.
     */
    private void copyDatabaseFromAssets() {
        String outFileName = "data/data/biblia.reina.valera.rv/databases/bible.db";
        try {
            InputStream myInput = context.getAssets().open("bible.db");
            OutputStream myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            logger.log(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * True only when the file exists, is not a directory and opens read-write; an SQLiteException
     * is logged and leaves checkDB null, so the result is false.
     */
    private boolean databaseFileExists() {
        SQLiteDatabase checkDB = null;
        try {
            String databasePath = "data/data/biblia.reina.valera.rv/databases/bible.db";
            File dbFile = new File(databasePath);
            if (dbFile.exists() && !dbFile.isDirectory()) {
                checkDB = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
                checkDB.setLocale(Locale.getDefault());
                checkDB.setLockingEnabled(true);
                // Writes user_version 1, the same number passed to the helper's constructor.
                checkDB.setVersion(1);
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            logger.log(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Counts the distinct chapters of a book in versiculos and caches the result under
     * "aguardarFilisti_" plus bookId. Zero stands for "not cached", so a book with no verses, or
     * an unopenable database, is queried again on every call and returns 0. Example: a book whose
     * verses span chapters 1 to 50 yields 50, and later calls read it from preferences.
     */
    public int getChapterCount(int bookId) {
        int _count = 0;
        _count = prefs.getInt("aguardarFilisti_" + bookId, 0);
        if (_count == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookId;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    _count = cursor.getInt(0);
                    prefs.edit().putInt("aguardarFilisti_" + bookId, _count).apply();
                }
                if (cursor != null)
                    cursor.close();
            }
        }
        return _count;
    }

    /**
     * Looks a name up in libros by book_number, not _id, then decodes it and caches it under
     * "bkjtrzEspad_" plus bookId; returns null when no row matches or the database cannot be
     * opened.
     */
    public String getBookName(int bookId) {
        String book = prefs.getString("bkjtrzEspad_" + bookId, null);
        if (book == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT nombre FROM libros WHERE book_number = " + bookId;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    book = settings.decodeText(cursor.getString(0), VenidCastigo.textKey);
                    prefs.edit().putString("bkjtrzEspad_" + bookId, book).apply();
                }
                if (cursor != null)
                    cursor.close();
            }
        }
        return book;
    }

    /**
     * Only the call that raises the counter to 1 opens the file; later calls just count. On
     * failure the error is logged and database keeps its earlier value, which is why callers test
     * isOpen.
     */
    public void openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            try {
                database = SQLiteDatabase.openDatabase(
                        "data/data/biblia.reina.valera.rv/databases/bible.db",
                        null, SQLiteDatabase.OPEN_READWRITE);
                // WAL mode lets readers continue while a write transaction is in progress, and the
                // setting persists in the file.
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.log(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Reads every verse of one book _id and chapter, decodes texto and copies the rows into an
     * in-memory MatrixCursor with the same seven columns, so the caller gets plain text and the
     * source cursor can be closed here. An empty chapter yields an empty cursor.
     */
    public Cursor getVerses(int bookId, int chapter_number) {
        prefs = settings.getPreferences(context);
        MatrixCursor mc = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        String columns[] = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "libro = " + bookId + " AND capitulo = " + chapter_number;
        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String texto = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                texto = settings.decodeText(texto, VenidCastigo.textKey);
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int verseNumber = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapterNumber = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int bookNumber = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int isFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                mc.addRow(new Object[]{id, verseNumber, chapterNumber, bookNumber, texto, isFavorite, mark});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return mc;
    }

    /**
     * Stores markValue when the verse has no mark and 0 when it has one, and returns the new
     * state. Example: a verse with mark 3 is cleared to 0 and false is returned; called again with
     * 2, it gets 2 and true.
     */
    public boolean toggleMark(String id, int markValue) {
        boolean mark;
        ContentValues cv = new ContentValues();
        // Any nonzero markValue counts as marked, so toggling clears it.
        if (!isMarked(id)) {
            mark = true;
            cv.put("mark", markValue);
        } else {
            mark = false;
            cv.put("mark", "0");
        }
        try {
            // An id with no row updates nothing, but the toggled state is still returned.
            database.beginTransaction();
            database.update("versiculos", cv, "_id = ?", new String[]{id});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return mark;
    }

    /**
     * Returns the raw cursor on the first favorite with texto as stored, not decoded as in
     * getVerses; the caller must close it.
     */
    public Cursor getFavoriteVerses() {
        String columns[] = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = database.query("versiculos", columns, "bis = 1", null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Creates cabezales when it is missing so the query cannot fail on a new database, then
     * returns the decoded subheading of the first matching row or null. The book is given by
     * book_number.
     */
    public String getSubheading(int bookNumber, int chapterNumber, int verseNumber) {
        String subtitle = null;
        String query, columns, select;
        columns = "_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL";
        query = "CREATE TABLE IF NOT EXISTS cabezales (" + columns + ");";
        database.execSQL(query);
        select = "SELECT subheading " +
                "FROM cabezales WHERE book_number = " + bookNumber + " AND " +
                "chapter = " + chapterNumber + " AND " +
                "verse = " + verseNumber;
        Cursor mCursor = database.rawQuery(select, null);
        if (mCursor != null && mCursor.moveToFirst()) {
            subtitle = settings.decodeText(mCursor.getString(0), VenidCastigo.textKey);
        }
        if (mCursor != null)
            mCursor.close();
        return subtitle;
    }

    /**
     * Maps a book_number to libros._id and caches it under "ehwaoiMarid_"; getVerse depends on
     * this because versiculos.libro is compared with that _id. Returns 0 when no book matches.
     */
    public int getBookId(int bookNumber) {
        int bookId = 0;
        bookId = prefs.getInt("ehwaoiMarid_" + bookNumber, 0);
        if (bookId == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT _id FROM libros WHERE book_number = " + bookNumber;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookId = cursor.getInt(0);
                    prefs.edit().putInt("ehwaoiMarid_" + bookNumber, bookId).apply();
                }
                if (cursor != null)
                    cursor.close();
            }
        }
        return bookId;
    }

    /**
     * Only matches on a passage's starting chapter and verse; returns null when the comentarios
     * table is absent or no row matches.
     */
    public String getCommentary(int bookNumber, int chapterNumber, int verseNumber) {
        String commentary = null;
        if (tableExists(database, "comentarios")) {
            String query = "SELECT text " +
                    "FROM comentarios WHERE book_number = " + bookNumber + " AND " +
                    "chapter_number_from = " + chapterNumber + " AND " +
                    "verse_number_from = " + verseNumber;
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                commentary = settings.decodeText(cursor.getString(0), VenidCastigo.textKey);
            }
            if (cursor != null)
                cursor.close();
        }
        return commentary;
    }

    /**
     * Raw cursor on the first row with any nonzero mark, texto not decoded; the caller closes it.
     */
    public Cursor getMarkedVerses() {
        String columns[] = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = database.query("versiculos", columns, "mark != 0", null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Deletes by notas._id; an id with no row deletes nothing.
     */
    public void deleteNote(int _id) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + _id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Selects six columns with no mark, so a caller asking this cursor for mark gets an exception
     * from getColumnIndexOrThrow.
     */
    public Cursor getVerseById(int id) {
        String columns[] = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor cursor = database.query("versiculos", columns, "_id = " + id, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Closes the shared handle without regard to openCount, then lets the helper close its own
     * connection.
     */
    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

    /**
     * Only the call that returns the counter to 0 closes the file; the field keeps its reference
     * to the closed object.
     */
    public void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            if (database != null)
                database.close();
        }
    }

    /**
     * False both before any open and after the handle has been closed.
     */
    public boolean isDatabaseOpen() {
        if (database != null) {
            return database.isOpen();
        } else
            return false;
    }

    /**
     * Only a stored bis whose text is exactly "1" counts; an id with no row gives false.
     */
    public boolean isFavorite(String id) {
        boolean fav;
        String columns[] = new String[]{"bis"};
        String where = "_id = ?";
        String whereArgs[] = {id};
        Cursor cursor = database.query("versiculos", columns,
                where, whereArgs, null, null, null);
        fav = (cursor != null && cursor.moveToFirst() && cursor.getString(0).equals("1"));
        if (cursor != null)
            cursor.close();
        return fav;
    }

    /**
     * Saves one note per verse: findNoteId finds an existing note for the same book, chapter and
     * verse, which is updated, and otherwise a row is inserted. The date is stored as
     * year-month-day hours:minutes:seconds in local time.
     */
    public void saveNote(int book_number, int chapter, int verse, String text) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int noteId = findNoteId(book_number, chapter, verse);
        ContentValues cv = new ContentValues();
        cv.put("book_number", book_number);
        cv.put("chapter", chapter);
        cv.put("verse", verse);
        cv.put("text", text);
        cv.put("date", formatter.format(date));
        // findNoteId returns 0 when no row matched.
        if (noteId == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, cv);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", cv, "_id = " + noteId, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Looks a name up by libros._id, decodes it and caches it under "maborreYkbpt_";
     * getRandomVerse uses it because versiculos.libro holds that _id.
     */
    public String getBookNameById(int id) {
        String bookName = null;
        bookName = prefs.getString("maborreYkbpt_" + id, null);
        if (bookName == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT nombre FROM libros WHERE _id = " + id;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = settings.decodeText(cursor.getString(0), VenidCastigo.textKey);
                    prefs.edit().putString("maborreYkbpt_" + id, bookName).apply();
                }
                if (cursor != null)
                    cursor.close();
            }
        }
        return bookName;
    }

    /**
     * Returns the _id of the first note on that verse, or 0 when there is none; with duplicates,
     * only that first row is seen.
     */
    public int findNoteId(int book_number, int chapter, int verse) {
        int noteId = 0;
        String query = "SELECT _id FROM notas " +
                "WHERE book_number = " + book_number + " " +
                "AND chapter = " + chapter + " AND verse = " + verse;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            noteId = cursor.getInt(0);
        }
        if (cursor != null)
            cursor.close();
        return noteId;
    }

    /**
     * Converts book_number to libros._id with getBookId and then selects one verse. Example: if
     * getBookId(10) gives 5, the selection is "libro = 5 AND capitulo = 3 AND numero = 16" for
     * chapter 3, verse 16. Text is not decoded, and the caller closes the cursor.
     */
    public Cursor getVerse(int book_number, int chapter, int verse) {
        int bookId = getBookId(book_number);
        Cursor cursor;
        String columns[] = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "libro = " + bookId + " AND capitulo = " + chapter + " AND numero = " + verse;
        cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * When the file is usable and the upgrade is recorded, the ready flags are set at once;
     * otherwise they are set only when PrepareTask finishes, so databaseReady stays false until
     * then.
     */
    public void prepareDatabase() {
        if (databaseFileExists() && upgraded) {
            prefs.edit().putBoolean("grnjdpHacen", true).apply();
            VenidCastigo.databaseReady = true;
        } else {
            new PrepareTask(this).execute();
        }
    }

    /**
     * GROUP BY capitulo gives one row per chapter in the book; the _id in each row comes from one
     * of that chapter's verses, chosen by SQLite.
     */
    public Cursor getChapters(int bookId) {
        Cursor cursor;
        String columns[] = new String[]{"_id", "capitulo"};
        String selection = "libro = " + bookId;
        String groupBy = "capitulo";
        cursor = database.query("versiculos", columns, selection, null, groupBy, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Does the file work off the main thread; as an inner class it uses the outer instance's
     * fields and methods directly.
     */
    private class PrepareTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ScriptureDatabase> databaseRef;

        PrepareTask(ScriptureDatabase db) {
            this.databaseRef = new WeakReference<>(db);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A freshly copied file gets isUpgraded set directly, so runUpgrade will not run its
            // script on it.
            if (!databaseFileExists()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                // For an existing file runUpgrade runs the script only when isUpgraded is still
                // unset.
                runUpgrade();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            prefs.edit().putBoolean("grnjdpHacen", true).apply();
            VenidCastigo.databaseReady = true;
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                closeDatabase();
            }
        }
    }

    /**
     * Counts the rows of libros by distinct _id; returns 0 when the handle is null.
     */
    public int getBookCount() {
        int count = 0;
        if (database != null) {
            String query = "SELECT count(DISTINCT _id) FROM libros";
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Returns verse number, book _id, chapter, book name and decoded text, in that order, or an
     * empty list. Raising the chosen row's sent count spreads the choices. Example: with sent
     * values 0, 0 and 1, one of the two 0 rows is chosen at random; once it reaches 1, the other 0
     * row comes next.
     */
    public ArrayList<String> getRandomVerse() {
        ArrayList<String> rvList = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (database != null) {
            if (upgraded && tableExists(database, "bless")) {
                try {

                    Cursor sentCursor = null;
                    // Picks one of the least often sent entries at random.
                    String query = "SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1";
                    Cursor cursor = database.rawQuery(query, null);

                    if (cursor != null && cursor.moveToFirst()) {

                        // bless.book is passed as a book_number, which getVerse turns into
                        // libros._id.
                        sentCursor = getVerse(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));

                        if (sentCursor != null && sentCursor.moveToFirst()) {
                            rvList.add(sentCursor.getString(sentCursor.getColumnIndexOrThrow("numero")));
                            rvList.add(sentCursor.getString(sentCursor.getColumnIndexOrThrow("libro")));
                            rvList.add(sentCursor.getString(sentCursor.getColumnIndexOrThrow("capitulo")));
                            // libro holds libros._id, so the name comes from getBookNameById.
                            rvList.add(getBookNameById(Integer.parseInt(sentCursor.getString(sentCursor.getColumnIndexOrThrow("libro")))));
                            rvList.add(settings.decodeText(sentCursor.getString(sentCursor.getColumnIndexOrThrow("texto")), VenidCastigo.textKey));
                            ContentValues cv = new ContentValues();
                            // New count is the value read for this row plus one.
                            cv.put("sent", cursor.getInt(4) + 1);
                            String whereClause = "id=?";
                            String[] whereArgs = {String.valueOf(cursor.getInt(0))};
                            try {
                                database.beginTransaction();
                                database.update("bless", cv, whereClause, whereArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }

                    if (sentCursor != null)
                        sentCursor.close();
                    if (cursor != null)
                        cursor.close();

                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }
                // Retries a limited number of times when no verse was found.
                if (rvList.isEmpty()) {
                    // The counter is static and never reset in this method, so the nine retries
                    // are shared by all calls; each retry is a recursive call. Example: with the
                    // counter at 9 it becomes 10, no retry happens and the empty list is returned.
                    ++VenidCastigo.randomVerseRetries;
                    if (VenidCastigo.randomVerseRetries < 10) {
                        rvList = getRandomVerse();
                    }
                }
            } else if (!tableExists(database, "bless")) {
                runUpgrade();
            }
        }
        return rvList;
    }

    /**
     * Walks the notes in _id order, fetches each note's verse with getVerse and copies the verse
     * fields plus the note text and formatted date into an in-memory cursor. Each verse cursor is
     * closed before the next fetch and the last one after the loop; texto is copied as stored,
     * without decodeText.
     */
    public Cursor getNotes() {
        MatrixCursor mc = new MatrixCursor(new String[]{"_id",
                "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        Cursor vList = null;
        Cursor note;
        String columns[] = new String[]{"_id", "book_number", "chapter", "verse", "text", "date"};
        note = database.query("notas", columns, null, null, null, null, "_id");

        if (note != null) {
            note.moveToFirst();
            while (!note.isAfterLast()) {
                if (vList != null)
                    vList.close();
                vList = null;
                vList = getVerse(note.getInt(note.getColumnIndexOrThrow("book_number")),
                        note.getInt(note.getColumnIndexOrThrow("chapter")),
                        note.getInt(note.getColumnIndexOrThrow("verse")));

                int id = vList.getInt(vList.getColumnIndexOrThrow("_id"));
                int verseNumber = vList.getInt(vList.getColumnIndexOrThrow("numero"));
                int chapterNumber = vList.getInt(vList.getColumnIndexOrThrow("capitulo"));
                int bookNumber = vList.getInt(vList.getColumnIndexOrThrow("libro"));
                String texto = vList.getString(vList.getColumnIndexOrThrow("texto"));
                int isFav = vList.getInt(vList.getColumnIndexOrThrow("bis"));
                int mark = vList.getInt(vList.getColumnIndexOrThrow("mark"));
                String noteText = note.getString(note.getColumnIndexOrThrow("text"));
                // The formatted date is wrapped in parentheses for display.
                String date = "(" + settings.formatDate(note.getString(note.getColumnIndexOrThrow("date"))) + ")";
                mc.addRow(new Object[]{id, verseNumber, chapterNumber, bookNumber, texto, isFav, mark, noteText, date});
                note.moveToNext();

            }
            note.close();
        }
        if (vList != null)
            vList.close();
        return mc;
    }

    /**
     * Sets bis to "1" when isFavorite is false and to "0" otherwise, then returns the new state.
     */
    public boolean toggleFavorite(String favId) {
        boolean fav;
        ContentValues cv = new ContentValues();
        if (!isFavorite(favId)) {
            cv.put("bis", "1");
            fav = true;
        } else {
            cv.put("bis", "0");
            fav = false;
        }
        try {
            database.beginTransaction();
            database.update("versiculos", cv, "_id = ?", new String[]{favId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return fav;
    }

    /**
     * Returns "text|date|_id" for the first note on the verse, or null. Since the note text comes
     * first, the last two '|'-separated parts are the date and id even when the text itself
     * contains '|'.
     */
    public String getNoteText(int book_number, int chapter, int verse) {
        String noteText = null;
        String query = "SELECT _id,text,date " +
                "FROM notas WHERE book_number = " + book_number + " AND " +
                "chapter = " + chapter + " AND " +
                "verse = " + verse;
        Cursor mCursor = database.rawQuery(query, null);
        if (mCursor != null && mCursor.moveToFirst()) {
            noteText = mCursor.getString(1) +
                    "|" + mCursor.getString(2) +
                    "|" + mCursor.getString(0);
        }
        if (mCursor != null)
            mCursor.close();
        return noteText;
    }

    /**
     * Searches the decoded verses of one book _id and chapter, keeping only those whose text
     * changed when the query was wrapped in highlight markup. Colors come from resources with the
     * alpha byte masked off. Example: 0xFFFFCC00 & 0xffffff gives "ffcc00".
     */
    public Cursor searchVerses(int bookId, int chapter_number, String query) {
        String text, textMatch, fontColor, bg;
        MatrixCursor mc = null;
        Cursor cursor;
        fontColor = Integer.toHexString(ContextCompat.getColor(context, R.color.yqwtzxPoseen) & 0xffffff);
        bg = Integer.toHexString(ContextCompat.getColor(context, R.color.uzacarEspera) & 0xffffff);
        mc = new MatrixCursor(new String[]{"_id", "numero",
                "capitulo", "libro", "texto", "bis", "mark"});
        cursor = getVerses(bookId, chapter_number);
        if (cursor != null) {
            cursor.moveToFirst();
            int totalMatches = 0;
            while (!cursor.isAfterLast()) {
                text = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                // Wraps every case-insensitive occurrence of the query in highlight markup.
                textMatch = text.replaceAll("(?i)" + Pattern.quote(String.valueOf(query)), "<span style='background-color: #" + bg + "'><font color='#" + fontColor + "'>$0</font></span>");
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int verseNumber = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapterNumber = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int bookNumber = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int isFav = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                // Unchanged text means the query did not occur. Example: the query "luz" in "la
                // Luz" wraps "Luz" in markup, so the verse is kept; Pattern.quote makes a "." in
                // the query match only a dot.
                if (!textMatch.equals(text)) {
                    mc.addRow(new Object[]{id, verseNumber, chapterNumber, bookNumber, textMatch, isFav, mark});
                    ++totalMatches;
                }
                cursor.moveToNext();
            }
            // With no matches the returned cursor is already closed, so callers get a closed
            // cursor rather than null.
            if (totalMatches == 0)
                mc.close();
        }
        return mc;
    }

    /**
     * True when sqlite_master has any entry with that tbl_name; DISTINCT keeps one row even when
     * the table also has indexes.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Inverse of getBookId: maps libros._id to book_number and caches it under "xardienLejano_"; 0
     * means not found or not opened.
     */
    public int getBookNumber(int bookId) {
        int bookNumber = 0;
        bookNumber = prefs.getInt("xardienLejano_" + bookId, 0);
        if (bookNumber == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT book_number FROM libros WHERE _id = " + bookId;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookNumber = cursor.getInt(0);
                    prefs.edit().putInt("xardienLejano_" + bookId, bookNumber).apply();
                }
                if (cursor != null)
                    cursor.close();
            }

        }
        return bookNumber;
    }

    /**
     * An id with no row gives false.
     */
    public boolean isMarked(String markId) {
        boolean mark;
        String columns[] = new String[]{"mark"};
        String where = "_id = ?";
        String whereArgs[] = {markId};
        Cursor cursor = database.query("versiculos", columns,
                where, whereArgs, null, null, null);
        // True for any nonzero mark, as getMarkedVerses lists them.
        mark = (cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0);
        if (cursor != null)
            cursor.close();
        return mark;
    }

    /**
     * BETWEEN includes both ends, so 1 to 5 gives five books when all exist, and fromId greater
     * than endId gives none. Returns null when the database cannot be opened; names are not
     * decoded.
     */
    public Cursor getBookRange(int fromId, int endId) {
        Cursor cursor = null;
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        if (database != null && database.isOpen()) {
            String columns[] = new String[]{"_id", "nombre"};
            String selection = "_id BETWEEN " + fromId + " AND " + endId;
            cursor = database.query("libros", columns, selection,
                    null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();
        }
        return cursor;
    }

}
