/*
 * Fills a watch row from its layout: set writes the icon, name and state text, and shows the
 * chevron only when chevron is true. Otherwise the chevron is hidden with GONE, so it takes up no
 * space.
 */
package app.eldatro.teswear.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.eldatro.teswear.R;

public class WatchView extends LinearLayout {
    public WatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_watch, this);
    }

    public void set(int iconRes, String name, String state, boolean chevron) {
        ((ImageView) findViewById(R.id.watch_icon)).setImageResource(iconRes);
        ((TextView) findViewById(R.id.watch_name)).setText(name);
        ((TextView) findViewById(R.id.watch_state)).setText(state);
        findViewById(R.id.watch_chevron).setVisibility(chevron? VISIBLE:GONE);
    }
}
