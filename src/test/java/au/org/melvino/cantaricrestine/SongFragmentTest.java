/*
 * Drives the song screen, SongPagerActivity, from a tap on the list as a user would, and checks
 * paging, favourites, notes, text size, sharing, saving, printing and searches. Each test resets
 * the process statics and starts the list. open then builds the pager from the intent that the row
 * tap starts. The helpers page, text and click act on whichever page the pager shows, so they
 * follow a swipe. Each click idles the main looper so posted work finishes before the assertions.
 */
package au.org.melvino.cantaricrestine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SongFragmentTest {

    private SongListActivity list;
    /**
     * Kept so a test can destroy the pager and open the song again, to check what outlives the
     * screen.
     */
    private ActivityController<SongPagerActivity> controller;
    private SongPagerActivity pager;

    @Before
    public void setUp() {
        Screens.newProcess();
        list = Screens.startList().get();
    }

    /**
     * Rows are counted from 0 in number order, so row 2 opens song 3.
     */
    private void open(int row) {
        controller = Screens.openSong(list, row);
        pager = controller.get();
    }

    private View page() {
        return Screens.page(pager).getView();
    }

    private TextView text(int id) {
        return page().findViewById(id);
    }

    private void click(int id) {
        page().findViewById(id).performClick();
        Screens.idle();
    }

    private MenuItem item(int id) {
        return Screens.menu(pager).findItem(id);
    }

    @Test
    public void opensAtTheTappedSongAndSwipesThroughTheList() {
        open(2);
        ViewPager viewPager = pager.findViewById(R.id.activity_song_pager_view_pager);
        // The pager holds all seven songs and starts on the tapped one; the subtitle carries the
        // key "C" with padding, and the song text keeps its CRLF line breaks.
        assertEquals(7, viewPager.getAdapter().getCount());
        assertEquals(2, viewPager.getCurrentItem());
        assertEquals("3. Bucurie în inimă", pager.getSupportActionBar().getTitle());
        assertEquals("C", pager.getSupportActionBar().getSubtitle().toString().trim());
        assertEquals("Am bucurie în inimă,\r\ncânt din zori până-n seară.\r\nCor: \r\n   Bucurie, bucurie,\r\ncerul e senin.",
                text(R.id.song_text_view).getText().toString());

        // Moving to page 3 changes the action bar title to that page's song.
        viewPager.setCurrentItem(3);
        Screens.idle();
        assertEquals("4. Lumina din vale", pager.getSupportActionBar().getTitle());
    }

    @Test
    public void favouriteFromTheMenuIsShownAndStored() {
        open(0);
        // Row 0 is song 1; the menu item's title flips, the subtitle gains a leading "*", and the
        // heart is stored.
        Screens.clickMenu(pager, R.id.menu_item_add_remove_favourite);

        assertEquals("Remove from favourites", item(R.id.menu_item_add_remove_favourite).getTitle());
        assertTrue(pager.getSupportActionBar().getSubtitle().toString().startsWith("*"));
        assertTrue(SongCentre.get(pager).getSong(1).isFavourite());
    }

    @Test
    public void notesPanelChosenOnTheShownPageIsKept() {
        open(3);
        // The notes panel is shown and a note saved; after the pager is destroyed, reopening the
        // same song shows the panel again, so the choice outlives the screen.
        click(R.id.notes_button);
        click(R.id.edit_button);
        ((EditText) page().findViewById(R.id.editNotes)).setText("în La");
        click(R.id.save_button);
        controller.pause().stop().destroy();

        open(3);
        assertEquals(View.VISIBLE, page().findViewById(R.id.notes_layout).getVisibility());
    }

    @Test
    public void notesAreShownEditedSavedAndClosed() {
        open(1);
        View notes = page().findViewById(R.id.notes_layout);
        // The notes button toggles the panel: the first press shows it and the second hides it.
        click(R.id.notes_button);
        assertEquals(View.VISIBLE, notes.getVisibility());
        click(R.id.notes_button);
        assertEquals(View.GONE, notes.getVisibility());

        click(R.id.edit_button);
        EditText editor = page().findViewById(R.id.editNotes);
        assertEquals(View.VISIBLE, page().findViewById(R.id.editNotes_layout).getVisibility());
        editor.setText("în Re major");
        click(R.id.save_button);
        assertEquals("în Re major", text(R.id.notes).getText().toString());
        // Clearing the SongCentre singleton makes the next get read the note back from storage,
        // not from the Song held in memory.
        Screens.newProcess();
        assertEquals("în Re major", SongCentre.get(pager).getSong(2).getNotes());

        // A long press on the song text opens the editor filled with the saved note; close
        // discards the typed change, so both the screen and the store keep the saved note.
        page().findViewById(R.id.song_text_view).performLongClick();
        assertEquals("în Re major", editor.getText().toString());
        editor.setText("schimbat");
        click(R.id.close_button);
        assertEquals("în Re major", text(R.id.notes).getText().toString());
        assertEquals("în Re major", SongCentre.get(pager).getSong(2).getNotes());

        click(R.id.edit_button);
        editor.setText("");
        click(R.id.save_button);
        // Saving an empty editor stores the empty string rather than null.
        assertEquals("", SongCentre.get(pager).getSong(2).getNotes());

        // a song screen started in edit mode opens with the editor
        Screens.list(list).getChildAt(1).performClick();
        // The tap's intent gets the is_edit extra before the pager is built, so the new screen
        // opens straight into the editor with its save button.
        Intent edit = shadowOf(list).getNextStartedActivity().putExtra("au.org.melvino.cantaricrestine.is_edit", true);
        pager = Robolectric.buildActivity(SongPagerActivity.class, edit).setup().get();
        Screens.idle();
        assertEquals(View.VISIBLE, page().findViewById(R.id.editNotes_layout).getVisibility());
        assertEquals(View.VISIBLE, page().findViewById(R.id.save_button).getVisibility());
    }

    /**
     * Builds a touch event with one pointer per x value, with pointer ids 0, 1 and on, all at y
     * 100, all sharing the gesture's down time. The trailing arguments give no meta or button
     * state, precision 1, device 0, no edge flags, source or flags.
     */
    private static MotionEvent touch(long down, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void textSizeFollowsTheMenuAndAPinchWithinBoundsAndIsKept() {
        open(0);
        TextView song = text(R.id.song_text_view);
        Screens.clickMenu(pager, R.id.menu_item_enlarge_text);
        // One enlargement gives 21.6; ten reductions run past the lower bound and stop at 10.
        assertEquals(21.6f, song.getTextSize(), 0.01f);
        for (int i = 0; i < 10; i++) {
            Screens.clickMenu(pager, R.id.menu_item_reduce_text);
        }
        assertEquals(10f, song.getTextSize(), 0.01f);

        long down = SystemClock.uptimeMillis();
        song.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100));
        // The pointer index shifted into the action bits says that pointer 1 is the one going
        // down.
        song.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        // The second finger moves from 220 to 400 while the first stays at 100, widening the gap;
        // only a rise above 10 is asserted, not an exact size.
        for (int x = 220; x <= 400; x += 20) {
            song.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 100, x));
        }
        float pinched = song.getTextSize();
        assertTrue(pinched > 10f);

        // A new pager for the same song shows the pinched size, so it is kept.
        controller.pause().stop().destroy();
        open(0);
        assertEquals(pinched, text(R.id.song_text_view).getTextSize(), 0.01f);
    }

    @Test
    @Config(shadows = PrintServiceShadow.class)
    public void shareSaveAndPrintCarryTheSong() throws Exception {
        open(0);
        Screens.clickMenu(pager, R.id.menu_item_share);
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        // Sharing goes through a chooser; the share intent itself rides in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("CÂNTARE DE DIMINEAȚĂ", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The subject is the title in capitals; the text is a blank line followed by the song
        // text.
        assertEquals("\n" + text(R.id.song_text_view).getText(), share.getStringExtra(Intent.EXTRA_TEXT));

        Screens.clickMenu(pager, R.id.menu_item_save);
        Intent create = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File file = File.createTempFile("song", ".txt");
        // The chosen file receives the capitalised title, three newlines and the song text, and
        // the toast names the Uri.
        shadowOf(pager).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("CÂNTARE DE DIMINEAȚĂ\n\n\n" + text(R.id.song_text_view).getText(),
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("Saved to " + Uri.fromFile(file), ShadowToast.getTextOfLatestToast());
        Screens.clickMenu(pager, R.id.menu_item_save);
        // The folder in this path does not exist, so the write fails and the toast reports the
        // failure with the path.
        File missing = new File(file.getParent(), "missing/song.txt");
        shadowOf(pager).receiveResult(shadowOf(pager).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(missing)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save: " + missing.getPath()));

        Screens.clickMenu(pager, R.id.menu_item_print);
        // Printing loads HTML into a static WebView, with the title in its own case as an h2 and
        // the lines broken by br.
        WebView webView = ReflectionHelpers.getStaticField(Printing.class, "mWebView");
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h2>Cântare de dimineață</h2><p>Când se-arată zorii,<br/>"));
        // Robolectric does not load pages, so onPageFinished is called by hand; the job reaches
        // PrintManager only then, under the name checked below.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals("Cântări Creștine Document", PrintServiceShadow.jobName);
    }

    @Test
    public void webYoutubeAndLocalSearchesSendTheTitle() {
        open(1);
        Screens.clickMenu(pager, R.id.menu_item_search_internet);
        // The title goes into the query with spaces as "+" and its diacritics as they are.
        assertEquals("https://www.google.com.au/search?q=Ai+grijă+de+mine",
                shadowOf(pager).getNextStartedActivity().getData().toString());
        Screens.clickMenu(pager, R.id.menu_item_search_youtube);
        assertEquals("https://m.youtube.com/results?search_query=Ai+grijă+de+mine",
                shadowOf(pager).getNextStartedActivity().getData().toString());
        Screens.clickMenu(pager, R.id.menu_item_search_local_media);
        Intent local = shadowOf(pager).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, local.getAction());
        // The local media query is lower case and without diacritics, and the expected value
        // leaves out the title's last word.
        assertEquals("ai grija de", local.getStringExtra(SearchManager.QUERY));
    }
}
