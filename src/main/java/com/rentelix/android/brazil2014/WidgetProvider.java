/*
 * Fills each placed home-screen widget of this provider with the tournament deadline, the next
 * match's date and teams, and the stored prediction for it, all read from the Data singleton. For
 * each widget ID a fresh RemoteViews is built. It gets a tap target that opens LoginActivity and a
 * refresh button that broadcasts ACTION_APPWIDGET_UPDATE back to this provider. The refresh
 * broadcast re-enters onUpdate, so the cycle repeats whenever the button is pressed.
 */
package com.rentelix.android.brazil2014;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.rentelix.android.brazil2014.domain.Controller;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Match;
import com.rentelix.android.brazil2014.domain.Result;

public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The array appWidgetIds will have a list of the AppWidgets
        // that were requested by onUpdate
		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		// The loop uses every ID registered for this provider, not only the appWidgetIds passed
		// in, so all instances are redrawn.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(
                    context.getPackageName(), R.layout.widget_layout);
            
            //set all widget fields
            
            if (!Data.getInstance().getTournament(context).isPastDeadline()) {
                // Before the deadline the deadline text is shown; after it, the past_deadline
                // string replaces it.
                remoteViews.setTextViewText(R.id.txtDeadline, Data.getInstance().getTournament(context).getDeadline());
            } else {
            	remoteViews.setTextViewText(R.id.txtDeadline, context.getString(R.string.past_deadline));
            }
            
            Match nextMatch = Data.getInstance().getTournament(context).getNextMatch();
            if (nextMatch != null) {
                remoteViews.setTextViewText(R.id.txtNextGame, nextMatch.printDate());
                String teams = Controller.getCountryName(nextMatch.result.teamHome, context) + " - " +
                		Controller.getCountryName(nextMatch.result.teamAway, context);
                
                // Team strings of 25 characters or more are cut to 22 plus "...", so a
                // 30-character pair is shown as 25 characters.
                if (teams.length() >= 25) {
                	teams = teams.substring(0, 22) + "...";
                }
                
                remoteViews.setTextViewText(R.id.txtTeams, teams);
                
                Result prediction = nextMatch.prediction;
                // A missing or invalid prediction is shown as unavailable.
                if (prediction == null || !prediction.isValid()) {
                    remoteViews.setTextViewText(R.id.txtPrediction, context.getString(R.string.unavailable));
                }
                else {
                    // When the result is valid but its teams differ from the prediction's teams,
                    // the prediction is shown as unavailable instead of its score.
                    if (nextMatch.result.isValid() && (nextMatch.result.teamHome != nextMatch.prediction.teamHome ||
                    		nextMatch.result.teamAway != nextMatch.prediction.teamAway)){
                        remoteViews.setTextViewText(R.id.txtPrediction, context.getString(R.string.unavailable));                    		
                    }
                    else {
                        remoteViews.setTextViewText(R.id.txtPrediction, prediction.goalsHome + " - " +
                        	prediction.goalsAway);
                    }
                }
            }
            else {
                remoteViews.setTextViewText(R.id.txtNextGame, context.getString(R.string.unavailable));                    		
                remoteViews.setTextViewText(R.id.txtPrediction, context.getString(R.string.unavailable));                    		
            }
            
          //OnClickListener if userWidget is pressed.
            Intent configIntent = new Intent(context, LoginActivity.class);
            // Request code 0 and flags 0; every widget gets the same PendingIntent that opens
            // LoginActivity.
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget, configPendingIntent);

            // This pushes the views to all requested IDs before the refresh target is attached;
            // the update below sends them again with it.
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
            
          //Create an Intent to refresh on click.
            Intent intent = new Intent(context, WidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // The broadcast carries the requested IDs, although onUpdate iterates over all IDs
            // from getAppWidgetIds anyway.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.btnRefresh, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews); 
        }
	}
}
