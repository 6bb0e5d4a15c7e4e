/*
 * Names the favourites table and its columns, so the SQL in the helpers and the cursor reads all
 * use one spelling.
 */
package au.org.melvino.cantaricrestine.database;

import java.util.ArrayList;

public class FavouritesDbSchema {

    public static final class FavTable {
        public static final String NAME = "Favorite";

        public static final class Cols {
            public static final String ID = "id";
            public static final String FAVOURITE = "Fav";
            public static final String NOTES = "Notes";
        }


    }

    /**
     * Builds a new list on each call, holding only the favourites table name.
     */
    public static ArrayList<String> getTableNames() {
        ArrayList<String> al = new ArrayList<>();

        al.add(FavouritesDbSchema.FavTable.NAME); // 'Favourites' table.

        return al;
    }

}
