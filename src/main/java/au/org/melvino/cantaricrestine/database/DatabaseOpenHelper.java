/*
 * Opens the bundled song database through SQLiteAssetHelper, which supplies it from the app's
 * assets rather than building it in code.
 */
package au.org.melvino.cantaricrestine.database;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseOpenHelper extends SQLiteAssetHelper {



    public static final String DATABASE_NAME = "CantariCrestine.db";
    public static final int DATABASE_VERSION = 30;


    public DatabaseOpenHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


}
