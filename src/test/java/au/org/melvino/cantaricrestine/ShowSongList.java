package au.org.melvino.cantaricrestine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: SongListActivity under Robolectric, printing the list screen's rows.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowSongList {

    @Test
    public void show() {
        Screens.newProcess();
        SongListActivity activity = Screens.startList().get();
        System.out.println("screen> " + activity.getSupportActionBar().getTitle());
        for (String row : Screens.rows(activity)) {
            System.out.println("screen> " + row);
        }
    }
}
