/*
 * Holds one song's number, title, chord, text, notes and favourite flag. SongCentre reads whole
 * songs from a joined query and writes back only the id, favourite flag and notes.
 */
package au.org.melvino.cantaricrestine;

public class Song {

    private int mId;
    private String mTitle;
    private String mText;
    private String mChord;
    private boolean mIsFavourite;
    private String mNotes;


    /**
     * Every field but the id stays null, and the favourite flag stays false.
     */
    public Song(int id){
        mId = id;
    }

    /**
     * Chord comes before text here, unlike the field order, so callers must pass the arguments in
     * this order.
     */
    public Song(int id, String title, String chord, String text, String notes, boolean isFavorite){
        mId = id;
        mTitle = title;
        mText = text;
        mChord = chord;
        mNotes = notes;
        mIsFavourite = isFavorite;
    }



    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }


    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getChord() {
        return mChord;
    }

    public void setChord(String chord) {
        mChord = chord;
    }

    public boolean isFavourite() {
        return mIsFavourite;
    }

    public void setFavourite(boolean favourite) {
        mIsFavourite = favourite;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }
}
