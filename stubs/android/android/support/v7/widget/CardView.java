/*
 * Stand-in for the support library's android.support.v7.widget.CardView, which no reachable
 * registry serves: a frame on a white card background with a small elevation.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Card attributes from XML are ignored here, unlike the library.
        setBackgroundColor(Color.WHITE);
        setElevation(2 * getResources().getDisplayMetrics().density);
    }
}
