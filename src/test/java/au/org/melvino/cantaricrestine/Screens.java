package au.org.melvino.cantaricrestine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the app as a new process would and reads what its screens show.
 */
final class Screens {

    private Screens() {
    }

    /** Robolectric keeps statics between tests; a new process starts without them. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(SongCentre.class, "sSongCentre", null);
        ReflectionHelpers.setStaticField(SongListFragment.class, "top", -1);
        ReflectionHelpers.setStaticField(SongListFragment.class, "index", -1);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    static ActivityController<SongListActivity> startList() {
        ActivityController<SongListActivity> controller =
                Robolectric.buildActivity(SongListActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView list(SongListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.song_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /** Each row as "number title", as the list shows it. */
    static List<String> rows(SongListActivity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.list_item_song_id)).getText() + " "
                    + ((TextView) row.findViewById(R.id.list_item_song_title)).getText());
        }
        return rows;
    }

    /** The options menu that the action bar holds. */
    static Menu menu(AppCompatActivity activity) {
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getDelegate(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Taps a menu item as the user does. */
    static void clickMenu(AppCompatActivity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        idle();
    }

    /** Types into the list screen's search box. */
    static void search(AppCompatActivity activity, String query) {
        SearchView searchView = (SearchView) menu(activity).findItem(R.id.menu_item_list_search).getActionView();
        searchView.setQuery(query, false);
        idle();
    }

    /** Taps a row of the list and opens the song screen that the tap starts. */
    static ActivityController<SongPagerActivity> openSong(SongListActivity list, int row) {
        list(list).getChildAt(row).performClick();
        ActivityController<SongPagerActivity> controller = Robolectric.buildActivity(
                SongPagerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    /** The song page that the pager shows. */
    static SongFragment page(SongPagerActivity pager) {
        for (Fragment fragment : pager.getSupportFragmentManager().getFragments()) {
            if (fragment.isMenuVisible()) {
                return (SongFragment) fragment;
            }
        }
        throw new AssertionError("no page shown");
    }
}
