package au.org.melvino.cantaricrestine;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's print service: keeps the name of the job that the app hands to PrintManager.
 */
@Implements(PrintManager.class)
public class PrintServiceShadow {

    static String jobName;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
            PrintAttributes attributes) {
        jobName = printJobName;
        return null;
    }
}
