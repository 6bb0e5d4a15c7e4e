/*
 * Shows the song catalogue as a scrolling list that can be sorted by number or title, filtered to
 * favourites, and searched in titles, song text or notes, and opens the song pager for a tapped
 * row. Every list rebuild goes through updateUI: callers change the sort, filter or query fields,
 * set mAdapter to null, and updateUI then fetches songs from SongCentre, narrows search results
 * with a regex built from the folded query, and installs a new SongAdapter whose SongHolder rows
 * highlight the match. Text size, sort, theme, language and the favourites file name are kept in
 * SharedPreferences and read back in onCreate. Favourites are exported and imported through the
 * system document picker; an import is staged in a temporary file, checked column by column
 * against the app's own favourites database, copied over it, and announced after the activity
 * restarts.
 */
package au.org.melvino.cantaricrestine;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import au.org.melvino.cantaricrestine.database.Db2OpenHelper;
import au.org.melvino.cantaricrestine.database.FavouritesDbSchema;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongListFragment extends Fragment {

    /**
     * Intent extra key under which onClick passes the ids of the current search results to
     * SongPagerActivity.
     */
    public final static String SONG_NUMBERS_LIST = "au.org.melvino.caietcantari.song_no_list";
    /**
     * Key, in the preferences file named by APP, for the favourites file name suggested when
     * exporting; getFavDbName falls back to DATABASE_NAME when it is absent.
     */
    public final static String FAV_DB_NAME = "au.org.melvino.cantaricrestine.favDbName";
    /**
     * Keys shared by saved instance state, intent extras and preferences. LIST_TEXT_SIZE and the
     * two sort keys live in the activity's own preferences, while UI_LANGUAGE, APP_THEME and
     * HAS_IMPORTED each name a separate preferences file that holds one entry under the same key.
     */
    private static final String SHOW_FAVOURITES = "au.org.melvino.cantaricrestine.show_favourites";
    private static final String SEARCH_QUERY = "au.org.melvino.cantaricrestine.search_text";
    private static final String LIST_TEXT_SIZE = "au.org.melvino.cantaricrestine.list_text_size";
    private static final String SORT_ASC_DESC = "au.org.melvino.cantaricrestine.sort_asc_desc";
    private static final String SORT_TYPE = "au.org.melvino.cantaricrestine.sort_type";
    private static final String UI_LANGUAGE = "au.org.melvino.cantaricrestine.language";
    private static final String APP_THEME = "au.org.melvino.cantaricrestine.theme";
    private static final String HAS_IMPORTED = "au.org.melvino.cantaricrestine.has_imported";
    /**
     * Request codes that onActivityResult uses to tell the open-document result of an import from
     * the create-document result of an export.
     */
    private static final int READ_REQUEST_CODE = 42;
    private static final int WRITE_REQUEST_CODE = 43;
    /**
     * Values of mSearchIn, chosen by the three radio buttons; they decide which song field is
     * matched, whether the regex must start at a word boundary, and how the row summary is built.
     */
    private static final int SEARCH_TITLE = 1;
    private static final int SEARCH_TEXT = 2;
    private static final int SEARCH_NOTES = 3;
    private static final int EDIT_REQUEST_CODE = 44;
    /**
     * Bounds in sp that TextScaling clamps mCurrentTextSize to.
     */
    private static final float MAX_TEXT_SIZE = 36;
    private static final float MIN_TEXT_SIZE = 10;
    /**
     * Scroll position saved in onPause and restored in onResume: index is the first visible row
     * and top its pixel offset from the padded top edge. Being static, they outlive this fragment
     * instance; -1 in index means nothing has been saved yet.
     */
    private static int top = -1;
    private static int index = -1;
    public final static String APP = "au.org.melvino.cantaricrestine";
    private static final String DATABASE_NAME = "Favorite.db";
    private final static String PACKAGE_NAME = "au.org.melvino.cantaricrestine.cantaricrestine";
    private final static File DATA_DIRECTORY_DATABASE =
            new File(Environment.getDataDirectory()
                    + "/data/au.org.melvino.cantaricrestine.cantaricrestine/databases/Favorite.db");
    /**
     * Directory where readFileFromUri stages an imported file as tempDb before checking it.
     */
    private static final String DATA_DIRECTORY = Environment.getDataDirectory()
            + "/data/au.org.melvino.cantaricrestine.cantaricrestine/databases/";
    private String mDbFavPath;

    /**
     * Set true only by a successful checkDbIsValid and written to its preferences file by
     * saveHasImportedDatabase; onResume reads the stored value after the restart that follows an
     * import.
     */
    private boolean hasImportedDatabase;

    /**
     * Row of search-field radio buttons, shown only while the search view is expanded.
     */
    private LinearLayout mSearchOptionsLayout;
    /**
     * Ids of the songs found by the last search, in list order; updateUI clears and refills it, so
     * it is empty when no search is active.
     */
    private ArrayList<String> mSongNoList;
    /**
     * Assigned in onCreateOptionsMenu and null until the menu is built, which is why the radio
     * handlers check it before setting a hint.
     */
    private SearchView mSearchView = null;
    private SearchView.OnQueryTextListener queryTextListener;
    private RadioButton mTitleRadioButton;
    private RadioButton mTextRadioButton;
    private RadioButton mNotesRadioButton;
    private RecyclerView mSongRecyclerView;
    private SongAdapter mAdapter;
    /**
     * When true, updateUI asks SongCentre for favourites only; it survives rotation through the
     * instance state but is not written to preferences.
     */
    private Boolean mShowFavorites;
    private Button mTitleButton;
    private Button mNrButton;
    /**
     * Press count of the title button: 1 means ascending and 2 descending by title; the number
     * button resets it to 0 so the next title press starts at ascending.
     */
    private byte mTitlePress;
    private byte mNrPress;
    /**
     * false sorts by song number and true by title, as set by the two sort buttons.
     */
    private boolean mListSorting = false;
    /**
     * Either ASC or DESC, handed to SongCentre.getSongs when no search is active.
     */
    private String mSortAscDesc;
    /**
     * One-shot request set by the clear-favourites menu item and consumed by the next updateUI.
     */
    private Boolean mClearFavourites;
    private SongCentre mSongCentre;
    /**
     * Current query, lowercased and folded by changeTextForRO; null before the first query and
     * empty after the box is cleared.
     */
    private String mSearchQuery;
    private int mSearchIn;
    /**
     * Row title size in sp; the id beside it is drawn at this size divided by 1.2.
     */
    private float mCurrentTextSize;
    private ImageButton mFavToolbarButton;
    private String mUILanguage;
    /**
     * Name suggested for the exported favourites file; read from preferences in onCreate and
     * written back in onPause and after an import.
     */
    private String mFileName;
    private String mTheme;
    public final static String TAG = "cantaricrestine.list";
    /**
     * Kept so onPause can read the first visible row and onResume can scroll back to it.
     */
    private LinearLayoutManager mLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // These literal defaults are replaced below by stored preferences, and the sort and
        // favourites fields then by the instance state, so after a rotation the on-screen choice
        // wins over the stored one.
        mCurrentTextSize = 18f;
        mTheme = "day";
        mUILanguage = "en";
        mListSorting = false;
        mSortAscDesc = "ASC";
        mNrPress = 0;
        mTitlePress = 0;
        mShowFavorites = mClearFavourites = false;

        mTheme = getSavedTheme();
        mUILanguage = getSavedLanguage();

        // Applying the saved language here, before onCreateView inflates the layout, makes the
        // list's strings resolve in that language each time setLocale restarts the activity.
        Locale locale = new Locale(mUILanguage);
        locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getContext().getResources().updateConfiguration(config, getContext().getResources().getDisplayMetrics());

        mCurrentTextSize = getSavedTextSize();
        mListSorting = getSortType();
        mSortAscDesc = getSortOrder();

        if (savedInstanceState != null) {
            mListSorting = savedInstanceState.getBoolean(SORT_TYPE);
            mSortAscDesc = savedInstanceState.getString(SORT_ASC_DESC);
            mShowFavorites = savedInstanceState.getBoolean(SHOW_FAVOURITES);
        }

        mSongCentre = SongCentre.get(getContext());
        mFileName = getFavDbName();
        // Created here so that updateUI can clear it on every call.
        mSongNoList = new ArrayList<>();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only these three fields go into the bundle; the search query is not kept across
        // rotation.
        outState.putBoolean(SORT_TYPE, mListSorting);
        outState.putString(SORT_ASC_DESC, mSortAscDesc);
        outState.putBoolean(SHOW_FAVOURITES, mShowFavorites);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_list, container, false);

        mSongRecyclerView = view.findViewById(R.id.song_recycler_view);
        mSongRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mSongRecyclerView.setLayoutManager(mLayoutManager);

        mSearchOptionsLayout = view.findViewById(R.id.searchOptions_Layout);

        mTitleRadioButton = view.findViewById(R.id.title_radioButton);
        mTitleRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchIn = SEARCH_TITLE;

                if (mSearchView != null)
                    mSearchView.setQueryHint(getResources().getString(R.string.search_item_hint));

                // An active query is re-run at once against the newly chosen field; with no query
                // only the hint changes.
                if (mSearchQuery != null && !mSearchQuery.equals("")) {
                    mAdapter = null;
                    updateUI(mSearchQuery);
                }
            }
        });
        mTextRadioButton = view.findViewById(R.id.text_radioButton);
        mTextRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchIn = SEARCH_TEXT;

                if (mSearchView != null)
                    mSearchView.setQueryHint(getResources().getString(R.string.search_item_hint2));

                // Same re-run as for the title button, now matching the song text.
                if (mSearchQuery != null && !mSearchQuery.equals("")) {
                    mAdapter = null;
                    updateUI(mSearchQuery);
                }
            }
        });
        mNotesRadioButton = view.findViewById(R.id.notes_radioButton);
        mNotesRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchIn = SEARCH_NOTES;

                if (mSearchView != null)
                    mSearchView.setQueryHint(getResources().getString(R.string.search_item_hint3));

                // Same re-run, now matching the notes.
                if (mSearchQuery != null && !mSearchQuery.equals("")) {
                    mAdapter = null;
                    updateUI(mSearchQuery);
                }
            }
        });

        // Sets mSearchIn to SEARCH_TITLE for every new view, so title search is the starting
        // field; the hint is only changed if the menu already exists.
        mTitleRadioButton.callOnClick();

        mNrButton = view.findViewById(R.id.song_number_button);
        mNrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListSorting = false;
                mTitlePress = 0;
                // Each press switches to number order and flips the direction, so from ASC a press
                // gives DESC even when the list was sorted by title before.
                mSortAscDesc = (mSortAscDesc.equals("ASC")) ? "DESC" : "ASC";

                updateView();
            }
        });
        mTitleButton = view.findViewById(R.id.song_title_button);
        mTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListSorting = true;
                mNrPress = 0;
                // The count runs 1, 2, 1, 2: the first press gives ascending titles, the second
                // descending, the third ascending again.
                mTitlePress++;

                if (mTitlePress > 2)
                    mTitlePress = 1;

                if (mTitlePress == 1) {
                    mSortAscDesc = "ASC";
                } else if (mTitlePress == 2) {
                    mSortAscDesc = "DESC";
                }

                updateView();
            }
        });
        mFavToolbarButton = view.findViewById(R.id.song_favourites_button);
        mFavToolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the favourites filter; updateView then swaps the heart icon and rebuilds
                // the list.
                if (!mShowFavorites)
                    mShowFavorites = true;
                else
                    mShowFavorites = false;

                updateView();
            }
        });

        // updateView colours the sort buttons for the kept sort, which the layout does not know.
        updateView();

        return view;
    }

    /**
     * Refreshes the toolbar state and rebuilds the list; it stores the sort on every call, so the
     * last chosen sort comes back after a restart.
     */
    private void updateView() {
        if (mShowFavorites) {
            mFavToolbarButton.setImageResource(R.drawable.ic_heart);
        } else if (!mShowFavorites) {
            mFavToolbarButton.setImageResource(R.drawable.ic_favorite_border);

            // The active sort button is shown red and the other white; these colours are only
            // updated while the favourites filter is off.
            if (!mListSorting) {
                mNrButton.setTextColor(Color.RED);
                mTitleButton.setTextColor(Color.WHITE);
            } else {
                mTitleButton.setTextColor(Color.RED);
                mNrButton.setTextColor(Color.WHITE);
            }
        }
        // updateUI only installs a new adapter when this field is null.
        mAdapter = null;

        saveSortingType(mListSorting);
        saveSortingOrder(mSortAscDesc);

        updateUI(mSearchQuery);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLayoutManager != null) {
            index = mLayoutManager.findFirstVisibleItemPosition();
            View v = mSongRecyclerView.getChildAt(0);
            // top is the first child's distance from the padded top edge, the form
            // scrollToPositionWithOffset takes back; for example row 12 shown 30 px above that
            // edge is saved as index 12, top -30. With no child the offset is 0.
            top = (v == null) ? 0 : (v.getTop() - mSongRecyclerView.getPaddingTop());
        }

        saveTextSize(mCurrentTextSize);
        saveFavDbName(mFileName);
        // Writes the current flag, which onResume has set back to false after showing the import
        // message, so that message appears only once per import.
        saveHasImportedDatabase();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rows are reloaded with the current search, sort and favourites filter, so changes
        // made on the song screen show, and then scrolled back to the saved position.
        mAdapter = null;
        updateUI(mSearchQuery);
        if (index != -1) {
            if (mLayoutManager != null)
                mLayoutManager.scrollToPositionWithOffset(index, top);
        }

        // Reads the flag stored before the restart; the field is then set to false and onPause
        // stores that value.
        hasImportedDatabase = getHasImportedDatabase();

        if (hasImportedDatabase) {
            ThemedSnackbar.make(getView(),
                    getResources().getString(R.string.import_success),
                    Snackbar.LENGTH_SHORT).show();
            hasImportedDatabase = false;
        }
    }

    private void saveSortingType(boolean criteria) {
        // Kept in the activity's own preferences file, as are the sort order and text size.
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editPreferences = pref.edit();
        editPreferences.putBoolean(SORT_TYPE, criteria);
        editPreferences.apply();
    }

    private boolean getSortType() {
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Number order when nothing has been stored.
        return pref.getBoolean(SORT_TYPE, false);
    }

    private void saveSortingOrder(String order) {
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editPreferences = pref.edit();
        editPreferences.putString(SORT_ASC_DESC, order);
        editPreferences.apply();
    }

    private String getSortOrder() {
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Ascending when nothing has been stored.
        return pref.getString(SORT_ASC_DESC, "ASC");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_song_list_menu, menu);

        MenuItem theme = menu.findItem(R.id.menu_item_theme);

        // The theme item is titled with the theme it switches to.
        if (mTheme.compareTo("day") == 0)
            theme.setTitle(getResources().getString(R.string.theme_night));
        else
            theme.setTitle(getResources().getString(R.string.theme_day));

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        final MenuItem searchItem = menu.findItem(R.id.menu_item_list_search);

        if (searchItem != null) {
            mSearchView = (SearchView) searchItem.getActionView();
        }
        // When the menu item has no SearchView as its action view, no search listeners are
        // attached.
        if (mSearchView != null) {
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            mSearchView.setIconifiedByDefault(false);
            mSearchView.setQueryHint(getResources().getString(R.string.search_item_hint));
            queryTextListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // mSearchQuery is kept lowercase and folded for matching and highlighting, and
                    // updateUI receives it in that form.
                    mSearchQuery = changeTextForRO(query.toLowerCase());
                    mAdapter = null;
                    updateUI(mSearchQuery);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Example in notes search: typing d is ignored, do searches, deleting back to
                    // d is ignored again so the do results stay, and deleting to empty shows the
                    // full list.
                    if ((mSearchIn == SEARCH_TITLE) //title search starts from the first letter
                            || (newText.length() > 1) //other searches need at least two letters
                            || ((mSearchQuery != null) && !mSearchQuery.equals("") && (newText.length() == 0))) {
                        mSearchQuery = changeTextForRO(newText.toLowerCase());
                        mAdapter = null;
                        updateUI(mSearchQuery);
                    }

                    return true;
                }
            };
            mSearchView.setOnQueryTextListener(queryTextListener);

            mSearchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the title, text and notes radio buttons while searching; collapsing
                    // the item hides them again.
                    mSearchOptionsLayout.setVisibility(View.VISIBLE);
                    searchItem.expandActionView();
                }
            });

            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    mSearchOptionsLayout.setVisibility(View.GONE);
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menu_item_enlarge_list_text:
                // Enlarging multiplies by 1.2 and reducing by 0.8333, about its inverse, so 18
                // goes to 21.6 and back to about 18; TextScaling keeps the result within 10 to 36.
                mCurrentTextSize = TextScaling(1.2f);
                mAdapter = null;
                updateUI(mSearchQuery);

                return true;
            case R.id.menu_item_reduce_list_text:
                mCurrentTextSize = TextScaling(.8333f);
                mAdapter = null;
                updateUI(mSearchQuery);

                return true;
            case R.id.menu_item_theme:
                // setTheme saves the new theme and restarts the activity, so the item title set
                // here is replaced when the menu is built again.
                if (mTheme.compareTo("day") == 0) {
                    item.setTitle("@string/theme_day");
                    mTheme = "night";
                    setTheme(mTheme);
                } else {
                    item.setTitle("@string/theme_night");
                    mTheme = "day";
                    setTheme(mTheme);
                }

                return true;
            case R.id.menu_item_language:
                // the item title names the language to switch to
                String title = item.getTitle().toString();
                String UITitle = null;
                // Any title other than English falls to the second branch, which selects ro.
                switch (title) {
                    case "English":
                        UITitle = "Română";
                        setLocale("en");
                        break;
                    case "Română":
                    default:
                        UITitle = "English";
                        setLocale("ro");
                }
                item.setTitle(UITitle);

                return true;
            case R.id.menu_item_export_notes:
                // mFileName becomes the suggested document name; the copy itself happens in
                // onActivityResult.
                saveDB("application/octet-stream", mFileName);

                return true;
            case R.id.menu_item_import_notes:
                restoreDB();

                return true;
            case R.id.menu_item_clear_favourites:
                // updateView nulls the adapter and calls updateUI, which unmarks every song in the
                // list it has just loaded and then resets this flag.
                mClearFavourites = true;
                updateView();

                return true;
            case R.id.menu_item_list_search:

                // Returning false leaves the expansion to the search action view.
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads songs for the given query and shows them, but only replaces the adapter when mAdapter
     * is null, which is why every caller clears it first.
     */
    private void updateUI(String searchText) {
        SongCentre songCentre = SongCentre.get(getActivity());
        List<Song> songs = new ArrayList<>();

        mSongNoList.clear();

        if ((searchText != null) && !searchText.equals("")) {
            // A search passes mSearchIn in place of the sort direction and favourites filter, so
            // those two play no part in search results.
            songs = songCentre.getSongs(mListSorting, searchText, mSearchIn);
            // Non-numeric queries are narrowed again by checkSearchResult's regex; a query that
            // SongCentre.isNumeric accepts keeps SongCentre's result as it is.
            if (!SongCentre.isNumeric(searchText))
                songs = checkSearchResult(songs, searchText);

            for (Song song : songs) {
                mSongNoList.add(String.valueOf(song.getId()));
            }
        } else {
            // With no query the sort direction and the favourites filter apply; searchText is null
            // or empty here.
            songs = songCentre.getSongs(mListSorting, searchText, mSortAscDesc, mShowFavorites);
        }

        // Clearing acts on whatever this call loaded, so with the favourites filter on it unmarks
        // the favourites shown; each change is stored through updateFavourites.
        if (mClearFavourites) {
            for (Song song : songs) {
                song.setFavourite(false);
                songCentre.updateFavourites(song);
            }
            mClearFavourites = false;
        }

        // An empty favourites view is reported with a toast; the empty adapter is still installed
        // so the old rows disappear.
        if (mShowFavorites && (songs.size() == 0)) {
            mAdapter = null;
            Toast.makeText(getContext(), R.string.nothing_found, Toast.LENGTH_SHORT).show();
        }

        if (mAdapter == null) {
            mAdapter = new SongAdapter(songs);
            if (mSongRecyclerView == null)
                mSongRecyclerView = getView().findViewById(R.id.song_recycler_view);

            mSongRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * filter the list of songs, comparing against the text with romanian letters replaced
     *
     * @param source list of all songs to examine
     * @param query  search query
     * @return filtered list of songs
     */
    private List<Song> checkSearchResult(List<Song> source, String query) {
        // Each song field is lowercased and folded like the query, and String.matches must cover
        // the whole field, which is why the regex begins and ends with a class that also crosses
        // line breaks.
        String regex = changeQueryToRegex(query);
        List<Song> dest = new ArrayList<>();

        switch (mSearchIn) {
            case SEARCH_TITLE:
                for (Song song : source) {
                    if (changeTextForRO(song.getTitle().toLowerCase()).matches(regex)) {
                        dest.add(song);
                    }
                }
                break;
            case SEARCH_TEXT:
                for (Song song : source) {
                    if (changeTextForRO(song.getText().toLowerCase()).matches(regex)) {
                        dest.add(song);
                    }
                }
                break;
            case SEARCH_NOTES:
                for (Song song : source) {
                    if (changeTextForRO(song.getNotes().toLowerCase()).matches(regex)) {
                        dest.add(song);
                    }
                }
                break;
            // An unknown mSearchIn yields an empty list.
            default:
                break;
        }

        return dest;
    }

    /**
     * converts the string passed in the SearchView to a regex string
     * allows one or two punctuation chars between the words of a multi-word query
     * treats a space at the end of a query as a word boundary
     * quotes the words, so their characters match as typed (the examples below leave the quotes out)
     *
     * @param query query from the search window
     * @return regex string
     */
    private String changeQueryToRegex(String query) {
        // Notes match anywhere, even inside a word; title and text matches must begin at a word
        // boundary.
        String regex = "[\\s\\S]*";

        if (mSearchIn == SEARCH_TITLE || mSearchIn == SEARCH_TEXT) {
            regex = "[\\s\\S]*\\b";
        }

        int index = mSearchQuery.indexOf(' ');
        // Examples for title search: sfant duh gives [\s\S]*\bsfant[ ,;:]{1,2}duh[
        // ,;:]{0,2}[\s\S]*, so sfant, duh also matches; isus followed by a space gives
        // [\s\S]*\bisus\b[ ,;:]{0,2}[\s\S]*, a whole word; isu gives [\s\S]*\bisu[\s\S]*, any word
        // starting with isu.
        if ((index != -1) && (index != mSearchQuery.length() - 1)) {
            String[] s = query.split(" ");

            for (int i = 0; i < s.length; i++) {
                String word = s[i];

                if (i == s.length - 1) {
                    regex += Pattern.quote(word) + "[ ,;:]{0,2}[\\s\\S]*";
                } else
                    regex += Pattern.quote(word) + "[ ,;:]{1,2}";
            }
        } else if (index == mSearchQuery.length() - 1) {
            regex += Pattern.quote(query.trim()) + "\\b[ ,;:]{0,2}[\\s\\S]*";
        } else
            regex += Pattern.quote(query) + "[\\s\\S]*";

        Log.d(TAG, "changeQueryToRegex: query=" + query + " regex=" + regex);
        return regex;
    }

    private String queryToWords(String query) {
        String regex = "";
        String[] s = query.split(" ");

        for (int i = 0; i < s.length; i++) {
            String word = s[i];

            if (i == s.length - 1) {
                regex += word + "[ ,;:]{0,2}[\\s\\S]*";
            } else
                regex += word + "[ ,;:]{1,2}\\b";
        }

        return regex;
    }

    private String changeQueryRORegex(String query) {
        String regex = query;
        regex = regex.replaceAll("a", "[a" + "\u0103" + "\u00e2]");
        regex = regex.replaceAll("A", "[A" + "\u0102" + "\u00c2]");
        regex = regex.replaceAll("i", "[i" + "\u00ee]");
        regex = regex.replaceAll("I", "[I" + "\u00ce]");
        regex = regex.replaceAll("s", "[s" + "\u0219" + "\u015f]");
        regex = regex.replaceAll("S", "[S" + "\u0218" + "\u015e]");
        regex = regex.replaceAll("t", "[t" + "\u021b" + "\u0163]");
        regex = regex.replaceAll("T", "[T" + "\u021a" + "\u0162]");
        return regex;
    }

    /**
     * Builds the row text with every occurrence of the query in bold accent colour, finding
     * positions in the folded lowercase copy and applying them to the original text; folding
     * replaces one character with one, so the positions line up.
     */
    public SpannableStringBuilder changeToSpannable(String text) {
        String text2 = text.toLowerCase();
        text2 = changeTextForRO(text2);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        int start, end;
        int index = 0;

        // The query is folded again so it is compared in the same form as text2.
        mSearchQuery = changeTextForRO(mSearchQuery);

        String remaining = text2;
        // The search resumes just past each match, so occurrences do not overlap. It stops once
        // the remaining text is shorter than the query.
        while ((mSearchQuery.length() + index) <= text2.length() && remaining.indexOf(mSearchQuery) != -1) {
            // Example: in domnul domn with query domn, the first pass marks 0 to 4, the search
            // resumes at 4 and marks 7 to 11, and the loop ends because 11 plus 4 exceeds 11. The
            // match is literal, so a multi-word result joined by punctuation is listed without a
            // highlight.
            start = index + remaining.indexOf(mSearchQuery);
            end = start + mSearchQuery.length();

            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)),
                    start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            index = end;
            remaining = text2.substring(index);
        }

        // This newline is the one bindSong puts between the title and the excerpt.
        // Everything after it is drawn at 85% for text searches, or at 80% in italic for notes
        // searches. A title-only summary has no newline and keeps its size.
        index = text2.indexOf('\n');
        end = text2.length();

        if (index >= 0) {
            if (mSearchIn == SEARCH_TEXT)
                spannableStringBuilder.setSpan(new RelativeSizeSpan(0.85f), index, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (mSearchIn == SEARCH_NOTES) {
                spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), index, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableStringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), index, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        return spannableStringBuilder;
    }

    /**
     * Folds the listed lowercase accented letters to plain a, i, s and t so queries typed without
     * them still match; only lowercase forms are handled, so every caller lowercases first.
     */
    private String changeTextForRO(String text) {
        text = text.replaceAll("[\u0103\u00e2]", "a");
        text = text.replaceAll("\u00ee", "i");
        text = text.replaceAll("[\u015f\u0219]", "s");
        text = text.replaceAll("[\u0163\u021b]", "t");
        return text;
    }

    private void setTheme(String theme) {
        // Stores the theme and restarts SongListActivity with it in the APP_THEME extra; finishing
        // the current activity keeps the old list out of the back stack.
        Intent intent = new Intent(getActivity(), SongListActivity.class);
        intent.putExtra(APP_THEME, mTheme);

        saveTheme(theme);

        getActivity().finish();
        startActivity(intent);
    }

    /**
     * changes the UI to the selected language
     *
     * @param lang user selected language
     */
    private void setLocale(String lang) {
        // Updates the process resources at once and stores the choice, then restarts the list
        // activity so all views reload; onCreate reapplies the stored language on every start.
        Locale l = new Locale(lang);
        l.setDefault(l);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = new Configuration();
        conf.locale = l;
        res.updateConfiguration(conf, dm);

        Intent intent = new Intent(getActivity(), SongListActivity.class);

        saveLanguage(lang);

        getActivity().finish();
        startActivity(intent);
    }

    private float TextScaling(float ratio) {
        // Examples: 30 times 1.2 is 36 and is kept; 36 times 1.2 is 43.2 and returns 36; 12 times
        // 0.8333 is 9.9996 and returns 10.
        float res = mCurrentTextSize * ratio;
        if (res > MAX_TEXT_SIZE)
            return MAX_TEXT_SIZE;
        else if (res < MIN_TEXT_SIZE)
            return MIN_TEXT_SIZE;
        else
            return res;
    }

    private void saveTextSize(float newTs) {
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editPreferences = pref.edit();
        editPreferences.putFloat(LIST_TEXT_SIZE, newTs);
        editPreferences.apply();
    }

    private float getSavedTextSize() {
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // 18 sp matches the default set in onCreate.
        return pref.getFloat(LIST_TEXT_SIZE, 18f);
    }

    private void saveLanguage(String lang) {
        // Stored in the application-wide UI_LANGUAGE preferences file, which onCreate reads on
        // each start.
        SharedPreferences pref = getContext().getApplicationContext().getSharedPreferences(UI_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editPreferences = pref.edit();

        editPreferences.putString(UI_LANGUAGE, lang);
        editPreferences.apply();
    }

    private String getSavedLanguage() {
        SharedPreferences pref = getContext().getApplicationContext().getSharedPreferences(UI_LANGUAGE, Context.MODE_PRIVATE);
        return pref.getString(UI_LANGUAGE, "en");
    }

    private void saveTheme(String theme) {
        SharedPreferences pref = getContext().getApplicationContext().getSharedPreferences(APP_THEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editPreferences = pref.edit();

        editPreferences.putString(APP_THEME, mTheme);
        editPreferences.apply();
    }

    private String getSavedTheme() {
        SharedPreferences pref = getContext().getApplicationContext().getSharedPreferences(APP_THEME, Context.MODE_PRIVATE);
        return pref.getString(APP_THEME, "day");
    }

    private void saveFavDbName(String fileName) {
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editPreferences = pref.edit();

        editPreferences.putString(FAV_DB_NAME, fileName);
        editPreferences.apply();
    }

    private String getFavDbName() {
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(APP, Context.MODE_PRIVATE);
        return pref.getString(FAV_DB_NAME, DATABASE_NAME);
    }

    private void saveDB(String mimeType, String fileName) {
        // Asks the system picker for a new document of the given type named fileName; the chosen
        // URI arrives in onActivityResult under WRITE_REQUEST_CODE and alterDocument fills it.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }

    private boolean restoreDB() {

        try {
            // Lets the user pick an existing file, which readFileFromUri handles in
            // onActivityResult under READ_REQUEST_CODE; the return value only says whether the
            // picker was launched.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");

            startActivityForResult(intent, READ_REQUEST_CODE);

            return true;
        } catch (Error e) {
            hasImportedDatabase = false;
            saveHasImportedDatabase();
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns a result other than RESULT_OK and changes nothing.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();

                try {
                    readFileFromUri(uri);
                    // checkDbIsValid set the field true only if the picked file passed; storing it
                    // lets the restarted fragment's onResume show the success message.
                    saveHasImportedDatabase();

                    if (hasImportedDatabase) {
                        // After a successful import the activity is restarted, as for a theme
                        // change.
                        Intent i = new Intent(getActivity(), SongListActivity.class);

                        getActivity().finish();
                        startActivity(i);
                    }
                } catch (IOException e) {
                    // Any read or copy failure clears the stored flag and shows the exception
                    // text.
                    hasImportedDatabase = false;
                    saveHasImportedDatabase();
                    ThemedSnackbar.make(getView(),
                            getResources().getString(R.string.import_db_error) + ": " + e.toString(), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                alterDocument(uri);
            }
        }
    }

    /**
     * Copies src from position 0 into dest with one transferTo call and closes both channels even
     * when the transfer throws, so callers must not reuse them afterwards.
     */
    private static void copyFile(FileChannel src, FileChannel dest) throws IOException {
        try {
            src.transferTo(0, src.size(), dest);
        } finally {
            if (src != null) {
                src.close();
            }
            if (dest != null) {
                dest.close();
            }
        }
    }

    private void readFileFromUri(Uri uri) throws IOException {
        // Stages the picked file as tempDb so it can be opened as a database by path; only if
        // checkDbIsValid accepts it is it copied over the favourites file that SongCentre reports,
        // and tempDb is deleted once the check and any copy have finished.
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(uri, "r");

        FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
        FileChannel src = fileInputStream.getChannel();
        File outFile = new File(DATA_DIRECTORY + "tempDb");

        FileChannel dest = new FileOutputStream(outFile).getChannel();
        copyFile(src, dest);

        if (checkDbIsValid(outFile)) {
            // The first copyFile closed both channels, so fresh ones are opened for the second
            // copy.
            src = new FileInputStream(outFile).getChannel();

            mDbFavPath = SongCentre.get(getContext()).getFavDbPath();
            dest = new FileOutputStream(mDbFavPath).getChannel();
            copyFile(src, dest);
            // Nulling the adapter makes the next updateUI install a fresh one.
            mAdapter = null;
            saveFavDbName(mFileName);
        } else {
            hasImportedDatabase = false;
            saveHasImportedDatabase();
            ThemedSnackbar.make(getView(), getResources().getString(R.string.import_error),
                    Snackbar.LENGTH_SHORT).show();
        }
        outFile.delete();

        fileInputStream.close();
        parcelFileDescriptor.close();
    }

    // Retrieve a file's name
    private String getFileName(Uri uri) {
        String fileName = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        }

        if (fileName == null) {
            fileName = uri.getPath();
            int cut = fileName.lastIndexOf('/');
            if (cut != -1)
                fileName = fileName.substring(cut + 1);
        }

        return fileName;
    }

    private void alterDocument(Uri uri) {
        try {
            // Opens the chosen document for writing and copies the current favourites file into
            // it; failures are printed as stack traces and no message is shown.
            ParcelFileDescriptor pfd = getActivity().getContentResolver().
                    openFileDescriptor(uri, "w");

            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            FileChannel dest = fileOutputStream.getChannel();

            mDbFavPath = SongCentre.get(getContext()).getFavDbPath();
            FileChannel src = new FileInputStream(mDbFavPath).getChannel();
            copyFile(src, dest);

            fileOutputStream.close();
            pfd.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a candidate favourites file only if, for every table FavouritesDbSchema lists, its
     * column count and names match those of the app's own favourites database, position by
     * position. Any exception while opening or querying, such as a missing table, yields false.
     * Only the success path sets hasImportedDatabase to true.
     */
    private boolean checkDbIsValid(File file) {
        try {
            SQLiteDatabase db1, db2;
            // The staged file is opened as it is. Through Db2OpenHelper, a file of version 0
            // would first get an empty Favorite table and pass.
            db1 = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Db2OpenHelper helper = new Db2OpenHelper(getContext());

            db2 = helper.getReadableDatabase();

            for (String table : FavouritesDbSchema.getTableNames()) {
                // selects the column names and content from the first row
                Cursor c1 = db1.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
                // getColumnNames reports the columns even when LIMIT 1 returns no row, so an empty
                // table still compares.
                String[] tempCols = c1.getColumnNames();
                Cursor c2 = db2.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
                String[] onlineDbCols = c2.getColumnNames();

                c2.close();
                c1.close();

                // compares the column count and names, if they don't match returns false
                for (int i = 0; i < tempCols.length; i++) {
                    // Example: if the app's table has columns id, title, note and the imported one
                    // id, title, the count check fails on the first pass; the same names in
                    // another order fail at the first differing position.
                    if (tempCols.length != onlineDbCols.length || !tempCols[i].equals(onlineDbCols[i])) {
                        db1.close();
                        db2.close();

                        return false;
                    }
                }
            }
            db1.close();
            db2.close();
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Database valid but not the right type");
            e.printStackTrace();

            return false;
        } catch (SQLiteException e) {
            Log.d(TAG, "Database file is invalid.");
            e.printStackTrace();

            return false;
        } catch (Exception e) {
            Log.d(TAG, "checkDbIsValid encountered an exception");
            e.printStackTrace();

            return false;
        }
        hasImportedDatabase = true;
        return true;
    }

    private boolean getHasImportedDatabase() {
        SharedPreferences dbInfo = getContext().getApplicationContext().getSharedPreferences(HAS_IMPORTED, Context.MODE_PRIVATE);
        return dbInfo.getBoolean(HAS_IMPORTED, false);
    }

    private void saveHasImportedDatabase() {
        // Writes whatever the field holds, true or false, so callers set the field first.
        SharedPreferences dbInfo = getContext().getApplicationContext().getSharedPreferences(HAS_IMPORTED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editDbInfo = dbInfo.edit();
        editDbInfo.putBoolean(HAS_IMPORTED, hasImportedDatabase);
        editDbInfo.apply();
    }

    /**
     * One list row with the song number, the title or search summary, and a heart button; clicking
     * the row opens the pager for its song.
     */
    public class SongHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private Song mSong;
        private SongCentre songCentre;
        private ImageButton mFavButton;
        private TextView mIdTextView;
        private TextView mTitleTextView;

        public SongHolder(View view) {
            super(view);
            songCentre = SongCentre.get(getActivity());
            view.setOnClickListener(this);

            mIdTextView = view.findViewById(R.id.list_item_song_id);
            mTitleTextView = view.findViewById(R.id.list_item_song_title);
            mFavButton = view.findViewById(R.id.favourite_song_button);
        }

        public void bindSong(Song song) {
            mSong = song;
            mTitleTextView.setTextSize(mCurrentTextSize);
            mIdTextView.setTextSize(mCurrentTextSize / 1.2f);

            // With an active query the title becomes a summary: for text and notes searches the
            // first line holding a match is appended after a newline, and changeToSpannable then
            // highlights and resizes it.
            if ((mSearchQuery != null) && !mSearchQuery.equals("")) {
                String summary = mSong.getTitle();

                switch (mSearchIn) {
                    case SEARCH_TEXT:
                        String textForSum = mSong.getText().toLowerCase();
                        String textForSumRO = changeTextForRO(textForSum);

                        // The pattern cannot cross a newline, so the first match spans the whole
                        // first line with the query at a word start. Example: text Holy, holy,
                        // newline, We praise thee with query praise gives the line we praise thee
                        // at index 11, and the same span of the original text, We praise thee, is
                        // appended.
                        String query2 = ".*\\b" + changeQueryForPunctuation(mSearchQuery) + ".*)";
                        Pattern pattern = Pattern.compile("(" + query2);
                        Matcher matcher = pattern.matcher(textForSumRO);

                        if (matcher.find()) {
                            textForSum = matcher.group(1);
                            // indexOf finds where the matched line sits in the folded text; as
                            // folding keeps the length, the same indexes cut the original text.
                            int index = textForSumRO.indexOf(textForSum);
                            int end = index + textForSum.length();

                            textForSum = mSong.getText().substring(index, end);
                            summary += '\n' + textForSum;
                        }
                        break;
                    case SEARCH_NOTES:
                        String textForSumN = mSong.getNotes().toLowerCase();
                        String textForSumNRO = changeTextForRO(textForSumN);

                        // Notes use no word boundary, as in the notes regex of changeQueryToRegex.
                        query2 = ".*" + Pattern.quote(mSearchQuery) + ".*)";
                        pattern = Pattern.compile("(" + query2);
                        matcher = pattern.matcher(textForSumNRO);

                        if (matcher.find()) {
                            textForSumN = matcher.group(1);
                            int index = textForSumNRO.indexOf(textForSumN);
                            int end = index + textForSumN.length();

                            textForSumN = mSong.getNotes().substring(index, end);
                            summary += '\n' + textForSumN;
                        }
                        break;
                    default:
                        break;
                }
                mTitleTextView.setText(changeToSpannable(summary));
            } else {
                mTitleTextView.setText(mSong.getTitle());
            }

            mIdTextView.setText(String.valueOf(mSong.getId()));
            favButtonVisibility(song.isFavourite());
            // Toggling stores the change through updateFavourites but does not rebuild the list,
            // so an unmarked row stays visible in the favourites view until the next updateUI.
            mFavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSong.isFavourite()) {
                        mSong.setFavourite(false);
                        mFavButton.setImageResource(0);
                    } else {
                        mSong.setFavourite(true);
                        mFavButton.setImageResource(R.drawable.ic_heart);
                    }
                    songCentre.updateFavourites(mSong);
                }
            });
        }

        /*
         * joins the words of a multi-word query with one or two punctuation chars;
         * a query ending in a space is trimmed and gets \b appended;
         * the words are quoted, so their characters match as typed (left out in the examples)
         */
        private String changeQueryForPunctuation(String query) {
            // Examples: sfant duh gives sfant[ ,;:]{1,2}duh, isus with a trailing space gives
            // isus\b, and a one-word query is used quoted as it is.
            String query2 = Pattern.quote(query);

            int index = mSearchQuery.indexOf(' ');
            if ((index != -1) && (index != mSearchQuery.length() - 1)) {
                String[] s = query.split(" ");
                query2 = "";

                for (int i = 0; i < s.length; i++) {
                    String word = s[i];

                    if (i == s.length - 1) {
                        query2 += Pattern.quote(word);
                    } else
                        query2 += Pattern.quote(word) + "[ ,;:]{1,2}";
                }
            } else if (index == mSearchQuery.length() - 1) {
                query2 = Pattern.quote(query.trim()) + "\\b";
            }
            return query2;
        }

        private void favButtonVisibility(boolean favourite) {
            // Non-favourites show no icon at all rather than an outline.
            if (favourite)
                mFavButton.setImageResource(R.drawable.ic_heart);
            else
                mFavButton.setImageDrawable(null);
        }

        @Override
        public void onClick(View v) {
            // Passes the list's filter, sort, query and search-result ids along, so the pager
            // receives the same selection this list shows; the tapped song's favourite state goes
            // as FAVOURITE.
            Intent i = SongPagerActivity.newIntent(getActivity(), mSong.getId(), false);
            i.putExtra("FAVOURITE", mSong.isFavourite());
            i.putExtra(SHOW_FAVOURITES, mShowFavorites);
            i.putExtra(SORT_TYPE, mListSorting);
            i.putExtra(SEARCH_QUERY, mSearchQuery);
            i.putExtra(SORT_ASC_DESC, mSortAscDesc);
            i.putStringArrayListExtra(SONG_NUMBERS_LIST, mSongNoList);
            startActivity(i);
        }
    }

    /**
     * Holds the list given by updateUI as it is; a change of filter, sort or query builds a new
     * adapter rather than updating this one.
     */
    public class SongAdapter extends RecyclerView.Adapter<SongHolder> {

        private List<Song> mSongs;

        public SongAdapter(List<Song> songs) {
            mSongs = songs;
        }

        @Override
        public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_song, parent, false);
            return new SongHolder(view);
        }

        @Override
        public void onBindViewHolder(SongHolder holder, int pos) {
            Song song = mSongs.get(pos);
            holder.bindSong(song);
        }

        @Override
        public int getItemCount() {
            return mSongs.size();
        }
    }
}
