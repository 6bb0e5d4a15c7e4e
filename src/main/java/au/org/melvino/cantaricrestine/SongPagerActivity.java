/*
 * Shows songs one per page in a swipeable ViewPager, opened on a chosen song. It applies the saved
 * day or night theme, reads the list settings from the intent, and rebuilds the song list the
 * caller showed. Each page gets a SongFragment made from the song's id and the edit flag. Without
 * a search, the list comes from SongCentre's sorted query, optionally limited to favourites. With
 * a search, it is rebuilt from the song numbers passed in the intent.
 */
package au.org.melvino.cantaricrestine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SongPagerActivity extends AppCompatActivity {

    private static final String EXTRA_SONG_ID = "au.org.melvino.cantaricrestine.song_id";
    private static final String SEARCH_QUERY = "au.org.melvino.cantaricrestine.search_text";
    private static final String SORT_TYPE = "au.org.melvino.cantaricrestine.sort_type";
    private static final String SORT_ASC_DESC = "au.org.melvino.cantaricrestine.sort_asc_desc";
    private static final String SHOW_FAVOURITES = "au.org.melvino.cantaricrestine.show_favourites";
    private static final String IS_EDIT = "au.org.melvino.cantaricrestine.is_edit";
    public static final String SONG_NUMBERS_LIST = "au.org.melvino.caietcantari.song_no_list";


    private String mSortAscDesc;
    private boolean mListSorting;
    private String mSearchQuery;
    private boolean mShowFavorites;
    private ViewPager mViewPager;
    private List<Song> mSongs;
    private boolean isEdit = false;
    private String mTheme;

    private ArrayList<String> mSongNoList;
    private static final String APP_THEME = "au.org.melvino.cantaricrestine.theme";

    public static Intent newIntent(Context packageContext, int id, boolean isEdit){

        Intent intent = new Intent(packageContext, SongPagerActivity.class);
        intent.putExtra(EXTRA_SONG_ID, id);
        intent.putExtra(IS_EDIT, isEdit);
        return  intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is read and set before super.onCreate and setContentView so the pager layout
        // inflates with it. Any value other than "day" gives the night theme.
        mTheme = getSavedTheme();

        if (mTheme.equals("day")){
            setTheme(R.style.AppTheme);
        }
        else setTheme(R.style.AppThemeNight);


        super.onCreate(savedInstanceState);



        setContentView(R.layout.activity_song_pager);



        // getSerializableExtra returns null for an absent extra, and the int and boolean casts
        // unbox it. The intent must therefore carry the id, sort type, favourites flag and edit
        // flag, or onCreate throws.
        int songId = (int) getIntent().getSerializableExtra(EXTRA_SONG_ID);

        mListSorting = (boolean) getIntent().getSerializableExtra(SORT_TYPE);
        mSortAscDesc = (String) getIntent().getSerializableExtra(SORT_ASC_DESC);
        mSearchQuery = (String) getIntent().getSerializableExtra(SEARCH_QUERY);
        mShowFavorites = (boolean) getIntent().getSerializableExtra(SHOW_FAVOURITES);
        isEdit = (boolean) getIntent().getSerializableExtra(IS_EDIT);

        // This list is used only when a search query is present.
        mSongNoList = getIntent().getStringArrayListExtra(SONG_NUMBERS_LIST);

        updatePager(songId);

    }

    private void updatePager(int songId){
        mViewPager = findViewById(R.id.activity_song_pager_view_pager);

        mSongs = new ArrayList<>();

        // With no search, the same query the list screen uses is run again, so the page order
        // follows the list order.
        if((mSearchQuery==null) || (mSearchQuery.equals(""))){
            mSongs= SongCentre.get(this).getSongs(mListSorting, mSearchQuery, mSortAscDesc, mShowFavorites);
        }
        else{
            // build the list from the song numbers passed in the intent
            for (String songNo: mSongNoList) {
                // Each entry must parse as an integer, or parseInt throws NumberFormatException.
                int no = Integer.parseInt(songNo);
                Song song = SongCentre.get(this).getSong(no);
                mSongs.add(song);
            }
        }

        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // FragmentStatePagerAdapter creates pages on demand and keeps only the saved state of
        // pages out of view, so a long list does not hold every fragment.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(fragmentManager) {
            @Override
            public Fragment getItem(int position) {
                Song song = mSongs.get(position);
                return SongFragment.newInstance(song.getId(), isEdit);
            }

            @Override
            public int getCount() {
                return mSongs.size();
            }
        });

        // Pages are indexed by list position, not by song id, so the position holding songId has
        // to be found. For example, song 12 may sit on page 40 under title sorting. If songId is
        // not in the list, the pager stays on page 0.
        for (int i = 0; i<mSongs.size(); i++){
            if (mSongs.get(i).getId() == songId){
                mViewPager.setCurrentItem(i);
                break;
            }
        }
    }

    /**
     * Reads the same preference file and key as SingleFragmentActivity, defaulting to "day". The
     * result is also stored in mTheme.
     */
    private String getSavedTheme(){

        Context context = this.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                APP_THEME, Context.MODE_PRIVATE);

        String defaultValue = "day";
        mTheme = sharedPref.getString(APP_THEME, defaultValue);

        return mTheme;
    }

}
