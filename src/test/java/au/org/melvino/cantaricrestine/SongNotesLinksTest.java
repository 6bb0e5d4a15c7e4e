/*
 * Robolectric tests of what a tap on a link in a song's notes opens. YouTube links load their
 * video id into the page's player, and web links start a browser. Local audio paths play in the
 * app's player once storage permission is granted; otherwise they go to an external player through
 * a media search. Each test stores notes on song 1 and opens the pager at position 0. It then taps
 * spans of the notes and answers each permission request through the permission activity result
 * that the framework would return.
 */
package au.org.melvino.cantaricrestine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SongNotesLinksTest {

    private SongListActivity list;
    private SongPagerActivity pager;
    private File music;

    @Before
    public void setUp() throws Exception {
        Screens.newProcess();
        list = Screens.startList().get();
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // The file stays empty: its length comes from the provider below, 125000 ms = 125 s = 2
        // min 5 s, which the tests expect as "2:05".
        new File(music, "Imn de seara.mp3").createNewFile();
        // the host's media player learns the file's length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    /**
     * Stores the notes on song 1 before the pager opens, so the page reads them when it is built;
     * the tests assume position 0 shows that song.
     */
    private void openWithNotes(String notes) {
        SongCentre songCentre = SongCentre.get(list);
        Song song = songCentre.getSong(1);
        song.setNotes(notes);
        songCentre.updateFavourites(song);
        pager = Screens.openSong(list, 0).get();
    }

    /**
     * Looks only inside the current page fragment's view, so it needs openWithNotes to have set
     * pager first.
     */
    private View view(int id) {
        return Screens.page(pager).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps the link of the notes whose address holds the given text. */
    private void tapLink(String part) {
        // Calls the movement method's onLinkClick directly instead of dispatching a touch, so no
        // layout or span position is needed; only the first span whose URL matches is tapped.
        TextView notes = (TextView) view(R.id.notes);
        Spanned text = (Spanned) notes.getText();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (span.getURL().contains(part)) {
                ((TextViewLinkHandler) notes.getMovementMethod()).onLinkClick(span.getURL());
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no link " + part + " in " + text);
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The host's permission dialog answers the app's last request, as the system returns it. */
    private void answerPermission(int result) {
        // The app's request must be the next started activity, so any activity started before it
        // has to be consumed first.
        Intent request = shadowOf(pager).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Granting before the result arrives lets the app's own permission check agree with the
        // answer; on denial the permission stays ungranted for later taps.
        if (result == PackageManager.PERMISSION_GRANTED) {
            grantStorage();
        }
        // The result echoes the requested names with a single result, so it assumes one permission
        // per request.
        shadowOf(pager).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        Screens.idle();
    }

    @Test
    public void youtubeLinksPlayTheirVideoInThePlayer() {
        openWithNotes("Video: https://www.youtube.com/watch?v=AbC123xyz\nScurt: https://youtu.be/QwE987");
        // In the stub player the fragment's view is a TextView holding the id of the loaded video.
        TextView player = (TextView) Screens.page(pager).getChildFragmentManager()
                .findFragmentById(R.id.youtube_player_fragment).getView();

        tapLink("watch");
        assertEquals(View.VISIBLE, view(R.id.youtubeLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.notes).getVisibility());
        assertEquals("AbC123xyz", player.getText().toString());

        // The short youtu.be form must give its id just as the watch?v= form does, replacing the
        // video in the same player.
        tapLink("youtu.be");
        assertEquals("QwE987", player.getText().toString());
    }

    @Test
    public void webLinkOpensTheBrowser() {
        openWithNotes("Acorduri: www.example.org/cantari/1");
        tapLink("example");

        Intent intent = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.example.org/cantari/1", intent.getDataString());
    }

    private void drag(SeekBar seekBar, float toX) {
        // Fixing the width at 1000 px makes an x position map to a fraction of the track. Dragging
        // from x=10 to x=500 lands near the middle: about half of 125 s, about 62 s = "1:02".
        // Padding shifts the exact value.
        seekBar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        seekBar.layout(0, 0, 1000, 50);
        long down = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 25, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, toX, 25, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, toX, 25, 0));
        Screens.idle();
    }

    @Test
    public void localAudioPlaysInTheAppPlayer() {
        String path = new File(music, "Imn de seara.mp3").getPath();
        openWithNotes("Negativ: " + path);
        tapLink("Imn");
        answerPermission(PackageManager.PERMISSION_GRANTED);

        assertEquals(View.VISIBLE, view(R.id.mediaPlayer_layout).getVisibility());
        assertEquals("Imn de seara.mp3", text(R.id.fileName_textView));
        assertEquals("2:05", text(R.id.timeTotal_textView));
        // Playback starts without a press: 3000 ms of main-looper time gives "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0:03", text(R.id.timeElapsed_textView));

        // The button pauses the running playback, so another 3 s leaves the time at "0:03".
        view(R.id.play_imgButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0:03", text(R.id.timeElapsed_textView));

        drag((SeekBar) view(R.id.mplayer_seekBar), 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only the "1:0" prefix is checked because the exact second depends on the seek bar's
        // padding.
        assertTrue(text(R.id.timeElapsed_textView).startsWith("1:0"));

        view(R.id.stop_imgButton).performClick();
        // Stop returns the elapsed time to the start, "0:00".
        assertEquals("0:00", text(R.id.timeElapsed_textView));

        // Each tap on the name switches between the full path and the bare file name.
        view(R.id.fileName_textView).performClick();
        assertEquals(path, text(R.id.fileName_textView));
        view(R.id.fileName_textView).performClick();
        assertEquals("Imn de seara.mp3", text(R.id.fileName_textView));
    }

    @Test
    public void localAudioFallsBackToAnExternalPlayer() {
        // This path is not the file created under external storage.
        openWithNotes("/Music/Imn de seara.mp3");
        tapLink("Imn");
        answerPermission(PackageManager.PERMISSION_DENIED);

        Intent intent = shadowOf(pager).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, intent.getAction());
        // The search query is the file name without its extension.
        assertEquals("Imn de seara", intent.getStringExtra(SearchManager.QUERY));

        // allowed when asked, and then already allowed, but outside the storage that the
        // FileProvider serves
        tapLink("Imn");
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("Imn de seara", shadowOf(pager).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
        assertEquals(View.GONE, view(R.id.mediaPlayer_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.notes).getVisibility());

        // The permission is now held, so no request is made and the tap goes straight to the
        // external player.
        tapLink("Imn");
        assertEquals("Imn de seara", shadowOf(pager).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
        assertEquals(View.GONE, view(R.id.mediaPlayer_layout).getVisibility());
    }

    @Test
    public void linkAllowedAfterARefusedAudioPickerPlays() {
        openWithNotes("Negativ: " + new File(music, "Imn de seara.mp3").getPath());
        // In edit mode the local media search asks for storage permission first; refusing it here
        // must not stop the later link from asking again.
        view(R.id.edit_button).performClick();
        view(R.id.search_local_media).performClick();
        answerPermission(PackageManager.PERMISSION_DENIED);
        view(R.id.close_button).performClick();

        tapLink("Imn");
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Once granted, the link plays in the app, so no external player is started.
        assertNull(shadowOf(pager).getNextStartedActivity());
        assertEquals("Imn de seara.mp3", text(R.id.fileName_textView));
        assertEquals("2:05", text(R.id.timeTotal_textView));
    }

    @Test
    public void pickedAudioFilesAreAddedToTheNotesAndPlay() {
        openWithNotes(null);
        view(R.id.edit_button).performClick();
        File first = new File(music, "Imn de seara.mp3");
        // This file is never created; only its Uri comes back from the picker.
        File second = new File(music, "Cor.ogg");

        for (File file : new File[]{first, second}) {
            view(R.id.search_local_media).performClick();
            // Only the first search asks for permission; by the second it is already granted.
            if (file == first) {
                answerPermission(PackageManager.PERMISSION_GRANTED);
            }
            Intent pick = shadowOf(pager).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("audio/*", pick.getType());
            shadowOf(pager).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        // Each picked path goes on its own line after the earlier ones.
        assertEquals(first.getPath() + "\n" + second.getPath(), ((EditText) view(R.id.editNotes)).getText().toString());

        view(R.id.save_button).performClick();
        assertEquals(first.getPath() + "\n" + second.getPath(), SongCentre.get(pager).getSong(1).getNotes());
        // After saving, the first picked path is a link that plays in the app.
        tapLink("Imn");
        assertEquals("Imn de seara.mp3", text(R.id.fileName_textView));
        assertEquals("2:05", text(R.id.timeTotal_textView));
    }
}
