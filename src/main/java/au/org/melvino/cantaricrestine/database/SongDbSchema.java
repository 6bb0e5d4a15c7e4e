/*
 * Holds the table and column names of the bundled song table, used when reading song rows.
 */
package au.org.melvino.cantaricrestine.database;

public class SongDbSchema {

    public static final class SongTable {
        public static final String NAME = "Cantari";

        public static final class Cols {
            /**
             * Android cursor adapters expect the underscore id name for row ids.
             */
            public static final String ID = "_id";
            public static final String TITLE = "Title";
            public static final String TEXT = "SongBody";
            public static final String CHORD = "Chord";
            public static final String LINK = "Link";
            public static final String MUSIC = "Music";
        }

    }
}
