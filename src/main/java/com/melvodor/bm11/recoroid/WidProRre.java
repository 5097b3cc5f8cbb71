/*
 * Puts a second widget on screen whose image opens the preview activity when tapped. Every
 * broadcast it receives calls seticon, which sets the tap intent again and pushes the views to all
 * instances of this provider.
 */
package com.melvodor.bm11.recoroid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;

public class WidProRre extends AppWidgetProvider { 
	private int mode_rec=0;
	private AppWidgetManager m2;
	private Context context2;
	private int id2=0;
	private RemoteViews remoteViews;
	private IFService mService;
	private Intent service;
	private IBinder mb=null;
	private Boolean svcFlag=false;
    private boolean mIsBound=false;

    private Intent intent;

    private String classname="WidProRre";
	@Override
	public void onReceive(Context context,Intent intent){
		context2=context;
			// This runs for every action, so any broadcast, including update, refreshes the tap
			// target.
			seticon(context);
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager m, int[] id) {
		m2=m;
		DBG.LogOut(Log.DEBUG,"onUpdate","id.length:"+id.length);
		// Only the base class runs here; the views are pushed from onReceive through seticon.
		super.onUpdate(context, m, id);
	}
	public void updateAppWidget(Context context, AppWidgetManager m, int id) throws IOException
	{
		id2=id;
        DBG.LogOut(Log.DEBUG,classname,":updateAppWidget:");
		remoteViews = new RemoteViews(
				context.getPackageName(),R.layout.appwidget_provider2);
    	seticon(context);
    	
	    ComponentName thisWidget = new ComponentName(context, WidProRec.class);
	    m.updateAppWidget(thisWidget, remoteViews);
	}
	/**
	 * The play image is set only when the RemoteViews is first created on this object; later calls
	 * only replace the click intent.
	 */
	private void seticon(Context context){
        intent = new Intent(context,preview.class);
		if (remoteViews==null){
			remoteViews = new RemoteViews(
					context.getPackageName(),R.layout.appwidget_provider2);
	    	remoteViews.setImageViewResource(R.id.appwidget_img, R.drawable.widget_play);
		}
        // Flags 0 with request code 0 return an existing matching PendingIntent if one exists, or
        // a new one otherwise.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.appwidget_img, pendingIntent);
	    ComponentName thisWidget = new ComponentName(context, WidProRre.class);
	    
	    AppWidgetManager m = AppWidgetManager.getInstance(context);
	    m.updateAppWidget(thisWidget, remoteViews);
	}
}
