/*
 * Fills each placed home-screen widget with two buttons that open ChessActivity, one passing
 * mStartMode 1 for resume and one passing 2 for a new game.
 */
package uk.co.zalnovik.chess;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
    	int i;
    	
    	for (i = 0; i < appWidgetIds.length; i++) {
    
    		Intent resume_intent = new Intent(context, ChessActivity.class);
    		resume_intent.putExtra("mStartMode", 1) ;
    		// Both PendingIntents use request code 0, so the distinct actions keep them apart:
    		// intents differing only in extras count as equal, and FLAG_UPDATE_CURRENT would give
    		// both buttons the same extras.
    		resume_intent.setAction("Launch 1");
    		PendingIntent resume_pending_intent = PendingIntent.getActivity(context, 0, resume_intent, PendingIntent.FLAG_UPDATE_CURRENT);
    
    		Intent newgame_intent = new Intent(context, ChessActivity.class);
    		newgame_intent.putExtra("mStartMode", 2) ;
    		newgame_intent.setAction("Launch 2");
    		// Clear-top with single-top reuses a running ChessActivity and removes anything above
    		// it, instead of stacking a second instance.
    		newgame_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		PendingIntent newgame_pending_intent = PendingIntent.getActivity(context, 0, newgame_intent, PendingIntent.FLAG_UPDATE_CURRENT);
    
    		RemoteViews updateViews;;
    		
			updateViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

    		updateViews.setOnClickPendingIntent(R.id.Widget_Resume, resume_pending_intent);
    		updateViews.setOnClickPendingIntent(R.id.Widget_NewGame, newgame_pending_intent);

    		appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);
    	}
    }
}
