/*
 * Turns the current row of a song query into a Song object.
 */
package au.org.melvino.cantaricrestine.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import au.org.melvino.cantaricrestine.Song;

public class SongCursorWrapper extends CursorWrapper {

    public SongCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads only the row the cursor is on, so the caller must move it first. The query must return
     * columns from both the song schema and the favourites schema. Any nonzero Fav counts as a
     * favourite: 1 gives true, 0 gives false.
     */
    public Song getSong() {

        int id = getInt(getColumnIndex(SongDbSchema.SongTable.Cols.ID));
        String title = getString(getColumnIndex(SongDbSchema.SongTable.Cols.TITLE));
        String text = getString(getColumnIndex(SongDbSchema.SongTable.Cols.TEXT));
        String chord = getString(getColumnIndex(SongDbSchema.SongTable.Cols.CHORD));
        boolean favourite = getInt(getColumnIndex(FavouritesDbSchema.FavTable.Cols.FAVOURITE)) != 0;
        String notes = getString(getColumnIndex(FavouritesDbSchema.FavTable.Cols.NOTES));

        Song song = new Song(id);

        song.setTitle(title);
        song.setText(text);
        song.setChord(chord);
        song.setFavourite(favourite);
        song.setNotes(notes);

        return song;
    }
}
