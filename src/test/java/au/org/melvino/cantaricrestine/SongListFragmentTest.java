/*
 * Drives the list screen's controls through its views and menu, as a user would, and checks the
 * rows that Screens.rows reads back. It covers sorting, search in titles, text and notes, hearts
 * and the favourites filter, text size, theme and language, and opening the song screen. setUp
 * resets the process statics, so each test starts sorted by number with nothing stored. Theme and
 * language changes finish the activity and start a new one; restarted builds that one from the
 * recorded intent and makes it the one the helpers use.
 */
package au.org.melvino.cantaricrestine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SongListFragmentTest {

    /**
     * Kept so a test can pause, stop or destroy the list and bring it back.
     */
    private ActivityController<SongListActivity> controller;
    private SongListActivity activity;

    @Before
    public void setUp() {
        Screens.newProcess();
        controller = Screens.startList();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Screens.idle();
    }

    private String titleRow(int row) {
        return ((TextView) Screens.list(activity).getChildAt(row)
                .findViewById(R.id.list_item_song_title)).getText().toString();
    }

    @Test
    public void numberButtonFlipsOrderAndTitleButtonSortsAscendingThenDescending() {
        // The list starts in ascending number order, so the first press flips it to descending
        // with song 7 on top; the active sort button turns red.
        click(R.id.song_number_button);
        assertEquals("7 Ștergi orice lacrimă", Screens.rows(activity).get(0));
        assertEquals(Color.RED, ((Button) activity.findViewById(R.id.song_number_button)).getCurrentTextColor());

        click(R.id.song_title_button);
        // Title order follows the Romanian alphabet: Ș comes after S and Ț after T, so Ștergi
        // follows Speranța and Țara comes last.
        assertEquals(Arrays.asList("2 Ai grijă de mine", "3 Bucurie în inimă", "1 Cântare de dimineață",
                "4 Lumina din vale", "5 Speranța noastră", "7 Ștergi orice lacrimă", "6 Țara de sus"),
                Screens.rows(activity));
        assertEquals(Color.RED, ((Button) activity.findViewById(R.id.song_title_button)).getCurrentTextColor());

        // A second press on the same button reverses the title order.
        click(R.id.song_title_button);
        assertEquals("6 Țara de sus", Screens.rows(activity).get(0));
    }

    @Test
    public void titleSearchFoldsDiacriticsAndHighlightsAndNumberFindsThatSong() {
        // "tara" finds "Țara", so the search ignores case and diacritics, while the single
        // highlight covers the title's own letters "Țara".
        Screens.search(activity, "tara");
        assertEquals(Collections.singletonList("6 Țara de sus"), Screens.rows(activity));
        Spanned title = (Spanned) ((TextView) Screens.list(activity).getChildAt(0)
                .findViewById(R.id.list_item_song_title)).getText();
        ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("Țara", title.subSequence(title.getSpanStart(spans[0]), title.getSpanEnd(spans[0])).toString());

        // A query of digits finds the song with that number.
        Screens.search(activity, "3");
        assertEquals(Collections.singletonList("3 Bucurie în inimă"), Screens.rows(activity));

        // An empty query brings back all seven rows.
        Screens.search(activity, "");
        assertEquals(7, Screens.rows(activity).size());
    }

    @Test
    public void searchesTypedWithCapitalsOrDiacriticsFindTheirSongs() {
        Screens.search(activity, "Lumina");
        assertEquals(Collections.singletonList("4 Lumina din vale"), Screens.rows(activity));
        Screens.search(activity, "grijă");
        assertEquals(Collections.singletonList("2 Ai grijă de mine"), Screens.rows(activity));

        // In text mode each row adds the matching line of the song after a newline.
        click(R.id.text_radioButton);
        Screens.search(activity, "lacrimă");
        assertEquals(Collections.singletonList("7 Ștergi orice lacrimă\nTu ștergi orice lacrimă,"),
                Screens.rows(activity));
    }

    @Test
    public void textSearchShowsTheMatchingLineFromTwoLetters() {
        click(R.id.text_radioButton);
        // A single letter leaves all seven rows.
        Screens.search(activity, "v");
        assertEquals(7, Screens.rows(activity).size());

        Screens.search(activity, "vindeci");
        assertEquals(Collections.singletonList("7 Ștergi orice lacrimă\nTu vindeci orice rană."),
                Screens.rows(activity));
    }

    @Test
    public void notesSearchFindsASavedNote() {
        // The note is written through updateFavourites, as the app does, so the notes search can
        // find it.
        SongCentre songCentre = SongCentre.get(activity);
        Song song = songCentre.getSong(4);
        song.setNotes("cântăm în tonul La (capo 2)");
        songCentre.updateFavourites(song);

        click(R.id.notes_radioButton);
        Screens.search(activity, "tonul");
        assertEquals(Collections.singletonList("4 Lumina din vale\ncântăm în tonul La (capo 2)"), Screens.rows(activity));
        // a bracket is searched for as it is typed
        Screens.search(activity, "(capo");
        assertEquals(Collections.singletonList("4 Lumina din vale\ncântăm în tonul La (capo 2)"), Screens.rows(activity));
    }

    @Test
    public void heartsAreStoredShownAloneAndCleared() {
        // Row 1 is song 2.
        Screens.list(activity).getChildAt(1).findViewById(R.id.favourite_song_button).performClick();
        assertTrue(SongCentre.get(activity).getSong(2).isFavourite());

        click(R.id.song_favourites_button);
        assertEquals(Collections.singletonList("2 Ai grijă de mine"), Screens.rows(activity));
        // A second press turns the favourites filter off again.
        click(R.id.song_favourites_button);

        Screens.clickMenu(activity, R.id.menu_item_clear_favourites);
        assertFalse(SongCentre.get(activity).getSong(2).isFavourite());

        // a heart given after the clear survives the next sort
        Screens.list(activity).getChildAt(2).findViewById(R.id.favourite_song_button).performClick();
        click(R.id.song_number_button);
        assertTrue(SongCentre.get(activity).getSong(3).isFavourite());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void rowsShowWhatTheSongScreenChangedOnReturn() {
        ActivityController<SongPagerActivity> song = Screens.openSong(activity, 2);
        // the list as this short screen lays it out, scrolled by part of a row
        RecyclerView rows = activity.findViewById(R.id.song_recycler_view);
        rows.requestLayout();
        Screens.idle();
        // Scrolling by 70 leaves row 1 partly hidden at the top; both that position and its offset
        // must be back after the return.
        rows.scrollBy(0, 70);
        int position = rows.getChildAdapterPosition(rows.getChildAt(0));
        int top = rows.getChildAt(0).getTop();
        assertEquals(1, position);
        // The list is only paused and stopped, as when the song screen covers it, not destroyed.
        controller.pause().stop();
        View page = Screens.page(song.get()).getView();
        // On song 3, a note is saved and a heart given from the menu before the song screen
        // closes.
        page.findViewById(R.id.edit_button).performClick();
        ((EditText) page.findViewById(R.id.editNotes)).setText("cu chitara");
        page.findViewById(R.id.save_button).performClick();
        Screens.clickMenu(song.get(), R.id.menu_item_add_remove_favourite);
        song.pause().stop().destroy();
        controller.restart().resume();
        Screens.idle();
        assertEquals(position, rows.getChildAdapterPosition(rows.getChildAt(0)));
        assertEquals(top, rows.getChildAt(0).getTop());

        // The heart for song 3 was set on the song screen, so this tap removes it, while the note
        // saved there stays.
        ImageButton heart = Screens.list(activity).getChildAt(2).findViewById(R.id.favourite_song_button);
        assertNotNull(heart.getDrawable());
        heart.performClick();
        assertFalse(SongCentre.get(activity).getSong(3).isFavourite());
        assertEquals("cu chitara", SongCentre.get(activity).getSong(3).getNotes());
    }

    @Test
    public void favouritesAloneWithNoneSaysNothingFound() {
        // With no hearts, the filter shows no rows and a toast says so.
        click(R.id.song_favourites_button);

        assertEquals(0, Screens.rows(activity).size());
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textSizeIsBoundedAndKept() {
        Screens.clickMenu(activity, R.id.menu_item_enlarge_list_text);
        TextView title = Screens.list(activity).getChildAt(0).findViewById(R.id.list_item_song_title);
        // One enlargement gives 21.6; ten reductions run past the lower bound and stop at 10.
        assertEquals(21.6f, title.getTextSize(), 0.01f);
        for (int i = 0; i < 10; i++) {
            Screens.clickMenu(activity, R.id.menu_item_reduce_list_text);
        }
        title = Screens.list(activity).getChildAt(0).findViewById(R.id.list_item_song_title);
        assertEquals(10f, title.getTextSize(), 0.01f);

        // One enlargement from 10 gives 12, and a list started after this one is destroyed shows
        // 12 too, so the size is kept.
        Screens.clickMenu(activity, R.id.menu_item_enlarge_list_text);
        controller.pause().stop().destroy();
        title = Screens.list(Screens.startList().get()).getChildAt(0).findViewById(R.id.list_item_song_title);
        assertEquals(12f, title.getTextSize(), 0.01f);
    }

    /**
     * The menu action has finished the list and started another; this builds that activity from
     * the recorded intent and makes it current.
     */
    private SongListActivity restarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
        Screens.idle();
        return activity;
    }

    /**
     * Reads the current theme's isLightTheme attribute; a nonzero value means a light theme.
     */
    private boolean isLight() {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void themeRestartsInTheOtherThemeAndIsKept() {
        // The list starts light; the menu switches it to dark, and the item then offers "Day
        // theme".
        assertTrue(isLight());
        Screens.clickMenu(activity, R.id.menu_item_theme);
        restarted();
        assertFalse(isLight());
        assertEquals("Day theme", Screens.menu(activity).findItem(R.id.menu_item_theme).getTitle());

        Screens.clickMenu(activity, R.id.menu_item_theme);
        restarted();
        assertTrue(isLight());
    }

    @Test
    public void sortButtonsShowTheKeptSortAfterARestart() {
        // The title sort is chosen before the theme restart; afterwards the order and the button
        // colours still show it, with title red and number white.
        click(R.id.song_title_button);
        Screens.clickMenu(activity, R.id.menu_item_theme);
        restarted();

        assertEquals("2 Ai grijă de mine", Screens.rows(activity).get(0));
        assertEquals(Color.RED, ((Button) activity.findViewById(R.id.song_title_button)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((Button) activity.findViewById(R.id.song_number_button)).getCurrentTextColor());
    }

    @Test
    public void languageRestartsWithItsStrings() {
        // The first switch gives Romanian strings, with the button reading "Titlu" and the menu
        // offering "English"; the second switch brings English back.
        Screens.clickMenu(activity, R.id.menu_item_language);
        restarted();
        assertEquals("Titlu", ((Button) activity.findViewById(R.id.song_title_button)).getText().toString());
        assertEquals("English", Screens.menu(activity).findItem(R.id.menu_item_language).getTitle().toString());

        Screens.clickMenu(activity, R.id.menu_item_language);
        restarted();
        assertEquals("Title", ((Button) activity.findViewById(R.id.song_title_button)).getText().toString());
    }

    @Test
    public void searchResultOpensThePagerOnExactlyTheResults() {
        // "de" matches songs 1, 2 and 6; tapping the middle row opens a pager holding just those
        // three pages, at index 1.
        Screens.search(activity, "de");
        assertEquals(3, Screens.rows(activity).size());

        Screens.list(activity).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SongPagerActivity pager = Robolectric.buildActivity(SongPagerActivity.class, intent).setup().get();
        Screens.idle();

        ViewPager viewPager = pager.findViewById(R.id.activity_song_pager_view_pager);
        assertEquals(3, viewPager.getAdapter().getCount());
        assertEquals(1, viewPager.getCurrentItem());
    }
}
