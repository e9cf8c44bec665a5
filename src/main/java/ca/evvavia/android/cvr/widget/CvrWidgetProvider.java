/*
 * Supplies the home-screen widget's content: each update request builds the widget layout as
 * RemoteViews and applies that single view set to all requested widget ids.
 */
package ca.evvavia.android.cvr.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import ca.evvavia.android.cvr.R;

public class CvrWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
    RemoteViews updateViews;
    // The host process inflates this layout, so it is named by package and resource id.
    updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
    appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
  }
}
