/*
 * Movement method that tells a link tap apart from a scroll or a long press in a TextView, and
 * passes only taps to onLinkClick. A down event records where and when the touch began. Move
 * events mark the gesture as a scroll once the finger has travelled mostly vertically past a
 * threshold. The up event ignores long presses, hands scrolls to LinkMovementMethod, and otherwise
 * reports and recolours the URLSpan under the finger. The gesture fields belong to the instance,
 * so every TextView using one handler shares them.
 */
package au.org.melvino.cantaricrestine;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public abstract class TextViewLinkHandler extends LinkMovementMethod {


    int startX;
    int startY;
    long startTime;
    boolean hasScrolled = false;
    long elapsedTime;

    public abstract void onLinkClick(String url);


    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        // Brings the scroll position up to date before getScrollX and getScrollY are used in the
        // coordinate maths below.
        widget.computeScroll();

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_UP:

                elapsedTime = event.getEventTime() - startTime;

                // A touch held longer than the system long-press timeout is consumed without
                // reporting any link.
                if (elapsedTime > ViewConfiguration.getLongPressTimeout()) {

                    return true;
                }

                // A scroll is handed to LinkMovementMethod with the flag cleared. The next gesture
                // also clears it on ACTION_DOWN.
                if (hasScrolled) {
                    hasScrolled = false;
                    return super.onTouchEvent(widget, buffer, event);
                }

                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view coordinates to layout coordinates: padding is subtracted and the
                // scroll offset added, so the point matches the text even when the text is
                // scrolled.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Finds URLSpans that cover the character offset under the finger; only the first
                // one is reported.
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

                if (link.length != 0) {

                    String url = link[0].getURL();
                    onLinkClick(url);

                    // color the clicked link with the primary color
                    Context context = widget.getContext();
                    int primaryColor = context.getResources().getColor(R.color.colorPrimary);
                    // Colours the whole clicked span with the primary colour, so the user can see
                    // which link was used.
                    buffer.setSpan(new ForegroundColorSpan(primaryColor),
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // Returning true here skips LinkMovementMethod, so the span's own click action
                    // does not also run.
                    return true;
                }
                break;

            case MotionEvent.ACTION_DOWN:

                startX = (int) event.getX();
                startY = (int) event.getY();

                startX -= widget.getTotalPaddingLeft();
                startY -= widget.getTotalPaddingTop();

                startX += widget.getScrollX();
                startY += widget.getScrollY();

                hasScrolled = false;
                startTime = event.getEventTime();

                break;

            case MotionEvent.ACTION_MOVE:

                // set endX and endY
                int endX = (int) event.getX();
                int endY = (int) event.getY();

                endX -= widget.getTotalPaddingLeft();
                endY -= widget.getTotalPaddingTop();

                endX += widget.getScrollX();
                endY += widget.getScrollY();

                int diffX = Math.abs(endX - startX);
                int diffY = Math.abs(endY - startY);
                int threshold = 25;

                // a mostly vertical drag beyond the threshold counts as scrolling
                if (diffY/2 > diffX){

                    if (diffY > threshold) {

                        hasScrolled = true;
                        startX = endX;
                        startY = endY;
                    }
                }
                break;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

}
