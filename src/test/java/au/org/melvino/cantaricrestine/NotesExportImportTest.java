/*
 * Exercises export and import of the favourites database through the list screen's menu, answering
 * each document picker with a temporary file as the user's choice. Each test stores hearts and
 * notes through SongCentre, then does one of three things: exports the database, imports an export
 * back, or imports files that must be refused. It then checks both the stored songs and what the
 * screen shows. setUp resets the process statics before starting the list, so no test sees an
 * earlier test's songs.
 */
package au.org.melvino.cantaricrestine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotesExportImportTest {

    /**
     * Kept so the import test can destroy this list and build the restarted one in its place.
     */
    private ActivityController<SongListActivity> controller;
    private SongListActivity activity;

    @Before
    public void setUp() {
        Screens.newProcess();
        // the folder that the import stages its file in, as the device has it
        new File(ReflectionHelpers.<String>getStaticField(SongListFragment.class, "DATA_DIRECTORY")).mkdirs();
        controller = Screens.startList();
        activity = controller.get();
    }

    /**
     * Writes one song's heart and note the way the app does, through updateFavourites, so they
     * reach the favourites database that the export copies.
     */
    private void store(int id, boolean favourite, String notes) {
        SongCentre songCentre = SongCentre.get(activity);
        Song song = songCentre.getSong(id);
        song.setFavourite(favourite);
        song.setNotes(notes);
        songCentre.updateFavourites(song);
    }

    /** Picks the menu item and answers its document picker with the given file. */
    private void pick(int menuItem, File file) {
        Screens.clickMenu(activity, menuItem);
        // Robolectric records the picker intent instead of showing it; handing that intent back
        // with a file Uri runs the activity's result handler as if the user had chosen that file.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Lets work that the result handler posted to the main looper finish before the caller
        // asserts.
        Screens.idle();
    }

    private File export() throws Exception {
        // createTempFile leaves an empty file; the export writes over it.
        File file = File.createTempFile("notes", ".db");
        pick(R.id.menu_item_export_notes, file);
        return file;
    }

    @Test
    public void exportWritesTheFavouritesDatabase() throws Exception {
        store(2, true, "în Re");
        store(5, false, "rar");

        File file = export();

        // The export is a byte-for-byte copy of the database file whose path SongCentre reports.
        assertArrayEquals(Files.readAllBytes(new File(SongCentre.get(activity).getFavDbPath()).toPath()),
                Files.readAllBytes(file.toPath()));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Only rows with a note count: songs 2 and 5 both have one, so the count is 2, and
        // ordering by id puts song 2 first with its heart stored as 1.
        Cursor cursor = db.rawQuery("SELECT id, Fav, Notes FROM Favorite WHERE Notes IS NOT NULL ORDER BY id", null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("2 1 în Re", cursor.getInt(0) + " " + cursor.getInt(1) + " " + cursor.getString(2));
        cursor.close();
        db.close();
    }

    @Test
    public void importReplacesTheNotesAndRestartsWithSuccessOnce() throws Exception {
        store(3, true, "cu chitara");
        File file = export();
        // After the export, song 3 loses its heart and note and song 6 gains both, so the checks
        // below can tell the exported state from the current one.
        store(3, false, null);
        store(6, true, "altă notă");

        pick(R.id.menu_item_import_notes, file);
        // The import finishes the list; the next started intent is the restart, and building from
        // it gives the new screen whatever that intent carries.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(SongListActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        activity = controller.get();
        Screens.idle();

        TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Notes imported", message.getText().toString());
        assertTrue(SongCentre.get(activity).getSong(3).isFavourite());
        // Song 6 losing the heart it got after the export shows that the import replaces the
        // stored favourites rather than merging with them.
        assertFalse(SongCentre.get(activity).getSong(6).isFavourite());
        activity.findViewById(R.id.song_favourites_button).performClick();
        Screens.idle();
        // With the favourites filter on, only song 3 is left, and its page shows the exported
        // note.
        assertEquals(Collections.singletonList("3 Bucurie în inimă"), Screens.rows(activity));
        SongPagerActivity pager = Screens.openSong(activity, 0).get();
        assertEquals("cu chitara", ((TextView) Screens.page(pager).getView().findViewById(R.id.notes)).getText().toString());

        controller.pause().stop().destroy();
        // A plain start, without the restart intent, shows no snackbar, so the success message
        // appears just once.
        activity = Screens.startList().get();
        assertEquals(null, activity.findViewById(android.support.design.R.id.snackbar_text));
    }

    @Test
    public void wrongFilesAreRefusedAndChangeNothing() throws Exception {
        store(4, true, "a mea");
        File text = File.createTempFile("notes", ".txt");
        Files.write(text.toPath(), "nu e o bază de date".getBytes(StandardCharsets.UTF_8));
        File other = File.createTempFile("other", ".db");
        // createTempFile leaves an empty file, which is removed so openOrCreateDatabase builds a
        // new database at that path.
        other.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(other, null);
        // The table name matches the one the export holds, but the columns differ and the user
        // version is 2, so a matching table name alone is not enough to pass.
        db.execSQL("CREATE TABLE Favorite (id INTEGER PRIMARY KEY, Name TEXT, Value TEXT)");
        db.setVersion(2);
        db.close();
        // another app's database, and an empty file
        File playlist = File.createTempFile("playlist", ".db");
        playlist.delete();
        db = SQLiteDatabase.openOrCreateDatabase(playlist, null);
        db.execSQL("CREATE TABLE Playlist (id INTEGER PRIMARY KEY, Name TEXT)");
        db.close();
        File empty = File.createTempFile("empty", ".db");

        // For each refused file, the list stays open, the snackbar explains the refusal, and song
        // 4 keeps its heart and note.
        for (File file : new File[]{text, other, playlist, empty}) {
            pick(R.id.menu_item_import_notes, file);
            assertFalse(activity.isFinishing());
            TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
            assertEquals("This file does not hold notes of this app", message.getText().toString());
            Song song = SongCentre.get(activity).getSong(4);
            assertTrue(song.isFavourite());
            assertEquals("a mea", song.getNotes());
        }
    }
}
