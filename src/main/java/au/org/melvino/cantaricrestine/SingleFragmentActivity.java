/*
 * Hosts a single fragment under a saved day or night theme. onCreate reads the theme from shared
 * preferences, applies it before the activity is set up, and inflates a layout with a container.
 * It then adds the fragment from the subclass's createFragment only if the container is still
 * empty.
 */
package au.org.melvino.cantaricrestine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

public abstract class SingleFragmentActivity extends AppCompatActivity {

    private String mTheme;
    private static final String APP_THEME = "au.org.melvino.cantaricrestine.theme";



    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mTheme = getSavedTheme();

        // Any stored value other than "day" selects the night theme. setTheme must run before
        // super.onCreate and setContentView so the views inflate with it.
        if (mTheme.compareTo("day")==0){
            setTheme(R.style.AppTheme);
        }
        else setTheme(R.style.AppThemeNight);



        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment =  fm.findFragmentById(R.id.fragment_container);

        // After a rotation or restore, the fragment manager has already put the old fragment back.
        // Creating one only when the container is empty avoids stacking a second copy.
        if (fragment ==null){
            fragment = createFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    private String getSavedTheme(){

        Context context = this.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                APP_THEME, Context.MODE_PRIVATE);

        String defaultValue = "day";
        String theme = sharedPref.getString(APP_THEME, defaultValue);

        return theme;
    }
}
