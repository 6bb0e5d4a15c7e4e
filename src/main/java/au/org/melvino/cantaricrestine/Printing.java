package au.org.melvino.cantaricrestine;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

/**
 * Builds an HTML page from a list of strings and sends it to the system print dialog through an
 * offscreen WebView that is never shown.
 */
public abstract class Printing {

    private static WebView mWebView;
    private static Activity mActivity;

    /**
     * The first entry becomes an h2 heading and the rest are appended as they are, with no
     * escaping, so every entry is read as HTML. An empty list prints an empty body.
     */
    public static void doWebViewPrint(Activity activity, List<String> contentList) {

        mActivity = activity;

        // Create a WebView object specifically for printing
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("Printing", "page finished loading " + url);
                // The job is started only from onPageFinished, because the print adapter renders
                // whatever the WebView holds at that moment.
                createWebPrintJob(view);
                // Drops the static reference once the adapter has been handed to the PrintManager.
                mWebView = null;
            }
        });

        String content = "";

        for (int i=0; i<contentList.size(); i++){

            String song = contentList.get(i);
            if (i==0){
                song = "<h2>"+song+"</h2>";
            }

            content = content+song;
        }


        String text = "<html><body>" + content +
                "</body></html>";

        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
        // to the PrintManager
        webView.loadDataWithBaseURL(null, text, "text/HTML", "UTF-8", null);
        mWebView = webView;

    }

    private static void createWebPrintJob(WebView webView) {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) mActivity
                .getSystemService(Context.PRINT_SERVICE);

        PrintAttributes attributes;
        String jobName;

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter;
        // Below KitKat no print job is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printAdapter = webView.createPrintDocumentAdapter();

            // Create a print job with name and adapter instance
            jobName = mActivity.getString(R.string.app_name) + " Document";

            // Set required foundational information for the print job
            attributes = new PrintAttributes.Builder().build();
            printManager.print(jobName, printAdapter, attributes);
        }
    }
}
