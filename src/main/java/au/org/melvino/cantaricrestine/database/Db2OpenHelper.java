/*
 * Creates and upgrades a separate writable database that holds a favourite flag and notes for each
 * id, kept apart from the bundled song database.
 */
package au.org.melvino.cantaricrestine.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Db2OpenHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Favorite.db";
    public static final int DATABASE_VERSION = 2;


    public Db2OpenHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets callers choose another file name while keeping the same schema and version.
     */
    public Db2OpenHelper(Context context, String databaseName) {

        super(context, databaseName, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table " + FavouritesDbSchema.FavTable.NAME + "(" +
                FavouritesDbSchema.FavTable.Cols.ID + " integer primary key autoincrement, " +
                FavouritesDbSchema.FavTable.Cols.FAVOURITE + " integer, " +
                FavouritesDbSchema.FavTable.Cols.NOTES + " text)"
        );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Create the table from scratch instead of altering it.
        db.execSQL("DROP TABLE " + FavouritesDbSchema.FavTable.NAME);

        onCreate(db);
    }

}
