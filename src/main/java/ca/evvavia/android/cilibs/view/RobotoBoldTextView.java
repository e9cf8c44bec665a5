/*
 * TextView that draws its text in the bundled Roboto Bold asset font, with every constructor
 * funnelling through the three-argument one so init always runs.
 */
package ca.evvavia.android.cilibs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoBoldTextView extends TextView {

    public RobotoBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RobotoBoldTextView(Context context) {
        this(context, null, android.R.attr.textViewStyle);
    }

    public RobotoBoldTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public void init() {
        // Loaded from assets on each construction, so every instance reads the font file again.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/roboto/Roboto-Bold.ttf");
        setTypeface(tf, Typeface.BOLD);
    }
}
