/*
 * Gives the app one shared entry point to the song catalogue. The singleton opens the song
 * database and the favourites database through their helpers, attaches the favourites file to the
 * song connection, and answers every read with a join of table Cantari and table Favorite. Each
 * query method builds a selection and sort order, passes them to querySongs, then copies the
 * wrapped cursor into Song objects and closes it. Writes go only to the favourites connection.
 * Both database fields are set only in querySongs, so a read must run before updateFavourites or
 * getNumRowsInDb.
 */
package au.org.melvino.cantaricrestine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import au.org.melvino.cantaricrestine.database.DatabaseOpenHelper;
import au.org.melvino.cantaricrestine.database.Db2OpenHelper;
import au.org.melvino.cantaricrestine.database.FavouritesDbSchema;
import au.org.melvino.cantaricrestine.database.SongCursorWrapper;
import au.org.melvino.cantaricrestine.database.SongDbSchema;

import java.util.ArrayList;
import java.util.List;

public class SongCentre {

    /**
     * The single instance handed out by get. It keeps only the application context, so it does not
     * hold an activity alive.
     */
    private static SongCentre sSongCentre;


    private Context mContext;
    private SQLiteDatabase mDatabase;
    private SQLiteDatabase mDbFav;
    public static final String FAV_DB_NAME = "au.org.melvino.cantaricrestine.favDbName";
    public static final String APP = "au.org.melvino.cantaricrestine";
    private String mDbFavPath;
    private String attachDB;

    /**
     * FROM clause shared by every read. Each song row is paired with the Favorite row whose id
     * equals its _id, and the inner join drops songs that have no such row.
     */
    private String joinDBs = "Cantari AS a INNER JOIN Favorite AS b ON b.id = a._id ";

    /**
     * Columns the cursor wrapper reads. Fav and Notes come from the favourites side of the join.
     */
    private String[] selColumns = {
            "_id",
            "Title",
            "SongBody",
            "Chord",
            "Fav",
            "Notes"
    };

    private DatabaseOpenHelper mDatabaseOpenHelper;
    private Db2OpenHelper mDb2OpenHelper;

    /**
     * Sort clause for the current getSongs call. It is rebuilt on every call and set to null for a
     * song-number search, which matches a single row.
     */
    private String sortBy;


    private SongCentre(Context context)  {
        mContext = context.getApplicationContext();

        mDbFavPath = mContext.getDatabasePath(Db2OpenHelper.DATABASE_NAME).getPath();

        // ATTACH statement that names the favourites file by its full path and gives it the schema
        // name Favorite. querySongs runs it before each read.
        attachDB = "ATTACH DATABASE '" +mDbFavPath +"' AS Favorite;";

        mDatabaseOpenHelper =  new DatabaseOpenHelper(mContext);
        mDb2OpenHelper = new Db2OpenHelper(mContext);

    }

    /**
     * Creates the instance lazily without synchronisation. Later calls ignore their context and
     * return the first instance.
     */
    public static SongCentre get(Context context){
        if (sSongCentre == null){
            sSongCentre = new SongCentre(context);
        }
        return sSongCentre;
    }

    public String getFavDbPath(){
        return mDbFavPath;
    }

    /**
     * Returns every song that has a favourites row, in whatever order SQLite yields, because this
     * path passes no ORDER BY.
     */
    public List<Song> getSongs() {

        List<Song> songs = new ArrayList<>();

        SongCursorWrapper cursor = querySongs(null, null);

        try {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop runs zero
            // times and the list comes back empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                songs.add(cursor.getSong());
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    // Replaces a, s, t, i (either case) with the single-character wildcard so that
    // Romanian diacritic variants also match
    private String modifySearchForRo(String query){

        char[] qChar = query.toCharArray();
        char tempChar;
        char no_A = '_';
        char no_a = '_';

        for (int i = 0; i < qChar.length; i++)
        {
            tempChar = qChar[i];

            // For example, "Sfant" becomes "_f_n_". Digits and spaces are untouched, so a numeric
            // query reaches isNumeric unchanged.
            if( (tempChar=='a')|| (tempChar=='s') ||(tempChar=='t')||(tempChar=='i')  ){
                tempChar = no_a;
            }
            if((tempChar=='A')|| (tempChar=='S') ||(tempChar=='T') ||(tempChar=='I') ){
                tempChar = no_A;
            }
            qChar[i]=tempChar;
        }

        return(new String(qChar));
    }


    /**
     * TextUtils.isDigitsOnly also returns true for an empty string. Both callers check for empty
     * text before calling it.
     */
    public static boolean isNumeric(String str) {
        return TextUtils.isDigitsOnly(str);
    }


    /**
     * searchIn picks the column: 1 for the title or song number, 2 for the song body, 3 for
     * the notes. Any other value returns all songs.
     */
    public List<Song> getSongs(boolean isSortTitle, String search, int searchIn) {

        List<Song> songs = new ArrayList<>();

        if (isSortTitle){
            // LOCALIZED collation orders titles by the device locale instead of by raw character
            // codes.
            sortBy = "Title COLLATE LOCALIZED ASC";
        }
        else{

            sortBy = "_id";
        }


        String selection = null;
        String[] selectionArgs = null;

        if ((search!=null) && (!search.equals(""))){

            search = modifySearchForRo(search);

            switch (searchIn){

                case 1:
                    selection = SongDbSchema.SongTable.Cols.TITLE + " LIKE ?";
                    selectionArgs = new String[] { "%" + search + "%" };

                    // A query made only of digits is treated as a song number. For example, "12"
                    // becomes the exact match _id = 12 and replaces the title pattern set just
                    // above.
                    if(isNumeric(search)){

                        selection = SongDbSchema.SongTable.Cols.ID + " = ?";
                        selectionArgs = new String[] { search };
                        sortBy = null;
                    }

                    break;
                case 2:
                    String tmp = "";
                    // The words are joined with % so they must appear in this order, with anything
                    // between them. For example, "ana are" is first turned into "_n_ _re", then
                    // into "%_n_%_re%".
                    String [] strArray = search.split(" ");

                    for(int i=0; i<strArray.length; i++){

                        tmp = tmp + "%"+strArray[i];

                        if (i==(strArray.length-1)){
                            tmp = tmp + "%";
                        }
                    }
                    selection = SongDbSchema.SongTable.Cols.TEXT + " LIKE ?";
                    selectionArgs = new String[] { tmp };

                    break;
                case 3:
                    // Builds the same ordered-word pattern as case 2, but matches it against the
                    // Notes column from the favourites side.
                    tmp = "";
                    strArray = search.split(" ");

                    for(int i=0; i<strArray.length; i++){

                        tmp = tmp + "%"+strArray[i];

                        if (i==(strArray.length-1)){
                            tmp = tmp + "%";
                        }
                    }
                    selection = FavouritesDbSchema.FavTable.Cols.NOTES + " LIKE ?";
                    selectionArgs = new String[] { tmp };
                    break;
                default:
                    break;
            }
        }

        SongCursorWrapper cursor = querySongs(selection, selectionArgs, sortBy);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                songs.add(cursor.getSong());
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return songs;
    }





    /**
     * sortAscDesc is appended as given, so it must be a valid SQL direction. For example, "DESC"
     * with title sorting gives "Title COLLATE LOCALIZED DESC".
     */
    public List<Song> getSongs(boolean isSortTitle, String search, String sortAscDesc, boolean showFavs) {

        List<Song> songs = new ArrayList<>();

        if (isSortTitle){
            sortBy = "Title COLLATE LOCALIZED " + sortAscDesc;
        }
        else{
            sortBy = "_id " + sortAscDesc;
        }

        String selection = null;
        String[] selectionArgs = null;

        if ((search!=null) && (!search.equals(""))){

            search = modifySearchForRo(search);

            selection = "Title LIKE ?";
            selectionArgs = new String[] { "%" + search + "%" };

            if(isNumeric(search)){

                selection = SongDbSchema.SongTable.Cols.ID + " = ?";
                selectionArgs = new String[] { search };
                sortBy = null;
            }
        }



        // The favourites filter replaces any title or number search, so the search text is ignored
        // when showFavs is set. The sort clause still applies, unless a numeric search has already
        // set it to null.
        if (showFavs){
            selection = FavouritesDbSchema.FavTable.Cols.FAVOURITE + " =1";
            selectionArgs = null;
        }


        SongCursorWrapper cursor = querySongs(selection, selectionArgs, sortBy);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                songs.add(cursor.getSong());
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    /**
     * Returns null when no joined row has this id, including a song that has no Favorite row.
     */
    public Song getSong(int id) {

        SongCursorWrapper cursor = querySongs(
                SongDbSchema.SongTable.Cols.ID + " =?",
                new String[] {String.valueOf(id)}

        );

        try {

            if (cursor.getCount()==0) {
                return null;
            }

            cursor.moveToFirst();
            return cursor.getSong();
        } finally {
            cursor.close();
        }
    }


    private SongCursorWrapper querySongs(String selection, String[] selectionArgs){


        // Both helpers hand back their writable databases on every query. The favourites handle is
        // kept for updateFavourites.
        mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDbFav = mDb2OpenHelper.getWritableDatabase();

        try {
            mDatabase.execSQL(attachDB);
        }
        catch (SQLException e){
            // so the DB is already attached
        }

        Cursor cursor = mDatabase.query(
                joinDBs,
                selColumns,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        return new SongCursorWrapper(cursor);
    }

    /**
     * Same as the two-argument form, but it passes sortBy as the ORDER BY. A null sortBy leaves
     * the order up to SQLite.
     */
    private SongCursorWrapper querySongs(String selection, String[] selectionArgs, String sortBy) {


        mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDbFav = mDb2OpenHelper.getWritableDatabase();

        try {
            mDatabase.execSQL(attachDB);
        }
        catch (SQLException e){
            // so the DB is already attached
        }

        Cursor cursor = mDatabase.query(
                joinDBs,
                selColumns,
                selection,
                selectionArgs,
                null,
                null,
                sortBy

        );
        return new SongCursorWrapper(cursor);
    }

    /**
     * Fav is put as a boolean, which SQLite stores as 1 or 0. This matches the "Fav =1" filter
     * used for favourites.
     */
    private static ContentValues getContentValues(Song song) {
        ContentValues values = new ContentValues();

        values.put("id", song.getId());
        values.put("Fav", song.isFavourite());
        values.put("Notes", song.getNotes());
        return values;
    }

    /**
     * Rewrites the favourite flag and notes in the Favorite row whose id matches. An UPDATE never
     * inserts, so a song with no row there is left unchanged.
     */
    public void updateFavourites(Song song) {

        int songId = song.getId();

        ContentValues values = getContentValues(song);

        mDbFav.updateWithOnConflict(
                "Favorite",
                values,
                FavouritesDbSchema.FavTable.Cols.ID + " =?",
                new String[]{String.valueOf(songId)},
                SQLiteDatabase.CONFLICT_REPLACE
        );
    }

    /**
     * Counts every row of Cantari, including songs the join would drop. It uses the connection
     * opened by the last query.
     */
    public long getNumRowsInDb(){

        return DatabaseUtils.queryNumEntries(mDatabase,"Cantari");

    }

}
