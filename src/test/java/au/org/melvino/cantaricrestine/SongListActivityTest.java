/*
 * Starts the list screen in a fresh process and checks that it shows all seven packaged songs in
 * number order, each row as number and title.
 */
package au.org.melvino.cantaricrestine;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongListActivityTest {

    @Before
    public void setUp() {
        // Without this reset, a sort or list state that an earlier test left in the statics could
        // change the order.
        Screens.newProcess();
    }

    @Test
    public void startShowsEverySongByNumber() {
        SongListActivity activity = Screens.startList().get();

        assertEquals(Arrays.asList(
                "1 Cântare de dimineață",
                "2 Ai grijă de mine",
                "3 Bucurie în inimă",
                "4 Lumina din vale",
                "5 Speranța noastră",
                "6 Țara de sus",
                "7 Ștergi orice lacrimă"), Screens.rows(activity));
    }
}
