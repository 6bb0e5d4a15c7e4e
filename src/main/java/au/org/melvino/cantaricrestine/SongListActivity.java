/*
 * Launch screen that keeps the song and favourites databases in step before the list is used. It
 * compares the database version stored in this activity's own preferences with the helper's
 * current one, and deletes the song file when the stored value is older. It then counts the songs
 * and the favourites rows and adds blank favourites rows until the two counts match.
 */
package au.org.melvino.cantaricrestine;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import au.org.melvino.cantaricrestine.database.DatabaseOpenHelper;
import au.org.melvino.cantaricrestine.database.Db2OpenHelper;

import java.io.File;

public class SongListActivity extends SingleFragmentActivity{

    private static final String DATABASE_VERSION = "au.org.melvino.cantaricrestine.db_version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // super.onCreate applies the theme and adds the list fragment; the database check runs
        // only after that.
        super.onCreate(savedInstanceState);

        checkDatabase();

    }

    @Override
    protected Fragment createFragment() {
        return new SongListFragment();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // checkDatabase stores the same version too, right after the delete. Once it is stored,
        // the song file is no longer deleted on later launches.
        saveDatabaseVersion(DatabaseOpenHelper.DATABASE_VERSION);
    }

    private void saveDatabaseVersion(int databaseVersion){

        // getPreferences uses a file private to this activity, separate from the theme file. apply
        // writes it in the background.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(DATABASE_VERSION, databaseVersion);
        editor.apply();
    }

    private int getDatabaseVersion(){
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // With nothing stored, the version counts as 1. A first launch therefore deletes the song
        // file whenever the helper's version is above 1.
        int defaultValue = 1;
        int databaseVersion = sharedPref.getInt(DATABASE_VERSION, defaultValue);

        return databaseVersion;
    }

    private void checkDatabase(){
        // delete the song database if the stored version is older than the current one
        if (DatabaseOpenHelper.DATABASE_VERSION > getDatabaseVersion()){
            File database = getApplicationContext().getDatabasePath(DatabaseOpenHelper.DATABASE_NAME);
            if (database != null){
                database.delete();
            }
            saveDatabaseVersion(DatabaseOpenHelper.DATABASE_VERSION);
        }

        // The song database is opened again through its helper after any delete. The cursor is
        // closed inside updateFavouritesDatabase, before db is closed here.
        SQLiteDatabase db = new DatabaseOpenHelper(getApplicationContext()).getWritableDatabase();
        Cursor cursor = db.query("Cantari", new String[]{"_id"}, null, null, null, null, null);
        updateFavouritesDatabase(cursor);
        db.close();
    }

    private void updateFavouritesDatabase(Cursor cursorSong) {

        SQLiteDatabase db2 = new Db2OpenHelper(getApplicationContext()).getWritableDatabase();
        Cursor cursor2 = db2.query(
                "Favorite", new String[]{"id"}, null, null, null, null, null);

        // add a Favorite row for every song that does not have one yet
        int countCantari = cursorSong.getCount();
        int countFavs = cursor2.getCount();
        cursor2.close();
        cursorSong.close();
        // Rows are added until the counts match. With 300 songs and 290 favourites rows, the loop
        // runs from 291 to 300 and inserts 10 rows. When the favourites rows are as many or more,
        // it inserts none.
        int insertRows = countFavs+1;
        while (insertRows<=countCantari){
            // Only Fav is given, so id and Notes are left to the table's column defaults.
            db2.execSQL("INSERT INTO Favorite (Fav) VALUES ("+0+");");
            insertRows++;
        }
        db2.close();
    }
}
