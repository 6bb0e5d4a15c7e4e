/*
 * Creates Snackbars whose background is the current theme's colorAccent, so they follow the day or
 * night theme of the view's context. The resource-id overload looks up the text and then calls the
 * CharSequence overload.
 */
package au.org.melvino.cantaricrestine;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.View;

public class ThemedSnackbar {

    public static Snackbar make(@NonNull View view, @NonNull CharSequence text, int duration){

        Snackbar snackbar = Snackbar.make(view, text, duration);

        // Use the theme's colorAccent as the Snackbar background
        snackbar.getView().setBackgroundColor(
                getAttribute(view.getContext(), R.attr.colorAccent)
        );
        return snackbar;
    }

    public static Snackbar make(@NonNull View view, @StringRes int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    private static int getAttribute(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, references are followed to their final value, so data
        // holds the colour itself when colorAccent resolves to one.
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.data;
    }
}
