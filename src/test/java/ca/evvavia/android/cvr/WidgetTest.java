/*
 * Places two CvrWidgetProvider widgets with a plain layout through Robolectric's widget manager
 * and expects each one to show the app name.
 */
package ca.evvavia.android.cvr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import ca.evvavia.android.cvr.widget.CvrWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 10, the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void anUpdateShowsTheWidgetLayoutOnEveryPlacedWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));
        // Placed with a plain layout, so only the provider's own update can show R.layout.widget.
        int[] ids = widgets.createWidgets(CvrWidgetProvider.class, android.R.layout.simple_list_item_1, 2);
        for (int id : ids) {
            // Both layouts yield a TextView here, so the cast passes either way; only the app_name
            // text proves that the provider's layout was applied.
            TextView view = (TextView) widgets.getViewFor(id);
            assertEquals(AppHost.app().getString(R.string.app_name), view.getText().toString());
        }
    }
}
