/*
 * Tracks which activities are started and stopped, in static state, and posts an ongoing
 * status-bar notification while none is running. Every activity start goes through
 * cancelBackgroudNotificationIf, which calls init lazily, records the activity, raises the running
 * count and clears any posted notification. An activity stop goes through one of the show...If
 * methods, which lower the count and, once it reaches zero, post either the background or the
 * download notification. Every notification here shares the id R.string.app_name, so each notify
 * call replaces the previous one. The update methods change the retained Notification objects and
 * re-post them. When the last tracked activity is removed, fini clears all state, and the next
 * start initialises again.
 */
package com.welvidor.imichat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemPreferencesUtils;

import java.util.Date;
import java.util.Stack;

public class ImiNotification {

	private static String TAG = "ImiNotification";
	private static Context mContext;
	/**
	 * True while this class has a notification posted under the shared id; it decides whether
	 * start and fini need to cancel anything.
	 */
	private static boolean mNotificationExist;
	/**
	 * Set by init and cleared by fini; the stop and remove paths do nothing while it is false, and
	 * the start path calls init when it is false.
	 */
	private static boolean mIMiChatInited;
	/**
	 * Once setOffline runs, this stays true until the next init, so every background notification
	 * built after that gets the offline icon, text and ticker.
	 */
	private static boolean mIMiChatoffline;
	/**
	 * Kept after posting so UpdateBackgroudNotification and setOffline can edit its contentView
	 * and re-post it; null means there is nothing to update.
	 */
	private static Notification backgroudNotif = null;
	/**
	 * Kept so progress updates and the finish notice can find it; null makes both of them return
	 * without doing anything.
	 */
	private static Notification downloadNotif = null;
	/**
	 * Raised on each start and lowered on each stop of a tracked activity, so zero or less means
	 * nothing is in the foreground; for example, A starts (1), B starts (2), A stops (1), B stops
	 * (0), and the notification is posted.
	 */
	private static int mRunningActivityCount;
	/**
	 * The last two activities started: on each start the old top moves to bottom, and a stop
	 * clears whichever slot holds the stopped activity.
	 */
	private static Activity mTopRunningActivity;
	private static Activity mBottomRunningActivity;
	private static Activity mTopStopedActivity;
	/**
	 * Holds distinct activities, because add is skipped when the activity is already present; when
	 * it becomes empty, fini runs.
	 */
	private static Stack<Activity> activityStack = null;

	/**
	 * Resets the count and flags, cancels any notification that is still posted, and starts an
	 * empty activity stack.
	 */
	public static void init(Context context) {
		Log.d(TAG, "-->[init]:" + context);
		mContext = context;
		mRunningActivityCount = 0;
		if (mNotificationExist) {
			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(R.string.app_name);
			mNotificationExist = false;
		}
		backgroudNotif = null;
		downloadNotif = null;
		mIMiChatInited = true;
		mIMiChatoffline = false;
		activityStack = new Stack<Activity>();
	   
	    // This cancel runs whatever mNotificationExist says, so a notification posted under the
	    // shared id while the flag was false is still cleared.
	    NotificationManager nm = (NotificationManager) mContext
        .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.string.app_name);
	}
	
	/**
	 * Cancels the notification and drops the context, both notifications and the stack; after
	 * this, the next activity start goes through init again.
	 */
	private static void fini() {
		Log.d(TAG, "-->[fini]");
		mRunningActivityCount = 0;
		if (mNotificationExist) {
			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(R.string.app_name);
			mNotificationExist = false;
		}
		backgroudNotif = null;
		downloadNotif = null;
		mContext = null;
		mIMiChatInited = false;
		activityStack = null;

	}
	
	//for background notif
	// show backgroud notification
	public static void showBackgroudNotificationIf(Activity activity, boolean isActivityfinished) {
		// Stop hook for an activity; isActivityfinished decides whether the activity leaves the
		// stack or only stops running.
		if (mIMiChatInited) {
			Log.d(TAG, "-->[activity stop]:" + activity.toString());
			// Only activities recorded by a start change the count, so a stop from an untracked
			// activity does nothing.
			if(activityStack.contains(activity))
		    {
				mRunningActivityCount--;	
				// A finished activity leaves the stack, and the previous activity takes the top
				// slot if this one held it; if the stack is now empty, fini runs and the method
				// returns before anything is posted.
				if(isActivityfinished)
				{
	                Log.d(TAG, "-->[remove Activity From activityStack]:" + activity);
		            activityStack.remove(activity);
		            if(mTopRunningActivity !=null && mTopRunningActivity.equals(activity))
		            {
		            	mTopRunningActivity=mBottomRunningActivity;
		            }
				    if(activityStack.size() ==0)
				    {
				    	fini();
				    	return;
				    }
				}
	            else
	            {
	            	// A stopped but unfinished activity is remembered as the top stopped activity
	            	// and cleared from both running slots.
	            	mTopStopedActivity = activity;
	    		    if(mTopRunningActivity !=null && mTopRunningActivity.equals(activity))
	    		    {
	    		    	mTopRunningActivity =null;
	    		    }
	    		    if(mBottomRunningActivity !=null && mBottomRunningActivity.equals(activity))
	    		    {
	    		    	mBottomRunningActivity =null;
	    		    }
	           
	            }
	            Log.d(TAG, "-->[activityStack]:" + activityStack.toString());
	            Log.d(TAG, "-->[mRunningActivity]:" + mRunningActivityCount);
	            // The check uses <= rather than == so a count that has dropped below zero still
	            // counts as background.
	            if (mRunningActivityCount <= 0) {
	                // The content intent relaunches the launcher entry component with NEW_TASK and
	                // RESET_TASK_IF_NEEDED, so tapping the notification brings the existing task
	                // forward.
	                Intent intent = new Intent();
	                ComponentName componentName = new ComponentName(
	                        "com.welvidor.imichat", "com.welvidor.imichat.LoginProcessActivity");
	                intent.setComponent(componentName);
	                intent.setAction("android.intent.action.MAIN");
	                intent.addCategory("android.intent.category.LAUNCHER");
	                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	                // Request code 0 with flags 0 means a matching existing PendingIntent is
	                // returned as it is.
	                PendingIntent contentIntent = PendingIntent.getActivity(mContext,
	                        0, intent, 0);

	                long when = System.currentTimeMillis();
	                backgroudNotif = new Notification(R.drawable.app_icon_online,
	                        mContext.getString(R.string.notification_running), when);
	                // FLAG_ONGOING_EVENT stops the user from swiping it away; only the cancel
	                // calls in start, init and fini remove it.
	                backgroudNotif.flags |= Notification.FLAG_ONGOING_EVENT;
	                backgroudNotif.contentIntent = contentIntent;
	                backgroudNotif.contentView = new RemoteViews(
	                        mContext.getPackageName(), R.layout.backgroud_notification);
	                Date date = new Date(when);
	                String timeStr;
	                // The time of day is shown for today; on any other day the date is shown
	                // instead.
	                if (DateUtils.isToday(when))
	                    timeStr = DateFormat.getTimeFormat(mContext).format(date);
	                else
	                    timeStr = DateFormat.getDateFormat(mContext).format(date);
	                backgroudNotif.contentView.setTextViewText(R.id.time, timeStr);

	                // After setOffline, a newly built notification starts with the offline icon,
	                // text and ticker instead of the online defaults.
	                if (mIMiChatoffline) {
	                    backgroudNotif.contentView.setTextViewText(R.id.time, timeStr);
	                    backgroudNotif.contentView.setTextViewText(R.id.text2,
	                            mContext.getText(R.string.notification_status_offline));
	                    backgroudNotif.contentView.setImageViewResource(R.id.icon,
	                            R.drawable.app_icon_offline);
	                    backgroudNotif.icon = R.drawable.app_icon_offline;
	                    backgroudNotif.tickerText = mContext
	                            .getText(R.string.notification_offline);
	                }

	                NotificationManager nm = (NotificationManager) mContext
	                        .getSystemService(Context.NOTIFICATION_SERVICE);
	                nm.notify(R.string.app_name, backgroudNotif);
	                mNotificationExist = true;
	               // When the search preference is 0, going to the background sets the search mask
	               // to 1; cancelBackgroudNotificationIf sets it back to 0.
	               if(SystemPreferencesUtils.getSearchSet(mContext) ==0)
	                PtsWrapper.setSearchMaskStatus(1);
           
	            }

	       }
			
		}		
	}
	
	/**
	 * Refreshes the time, sets the message as both the second text line and the ticker, then
	 * re-posts under the same id; it does nothing when no background notification is posted.
	 */
	public static void UpdateBackgroudNotification(String message) {
		Log.d(TAG, "-->[Update backgroud notification]: " + message);
		if (backgroudNotif != null) {
			long when = System.currentTimeMillis();
			Date date = new Date(when);
			String timeStr;
			if (DateUtils.isToday(when))
				timeStr = DateFormat.getTimeFormat(mContext).format(date);
			else
				timeStr = DateFormat.getDateFormat(mContext).format(date);
			backgroudNotif.contentView.setTextViewText(R.id.time, timeStr);
			backgroudNotif.contentView.setTextViewText(R.id.text2, message);
			backgroudNotif.tickerText = message;
			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(R.string.app_name, backgroudNotif);
		}
	}


	/**
	 * The offline flag is recorded even when no notification exists yet, so the next background
	 * notification is built in the offline state.
	 */
	public static void setOffline() {
		Log.d(TAG, "-->[show Offline Notification] ");
		mIMiChatoffline = true;
		if (backgroudNotif != null) {
			long when = System.currentTimeMillis();
			Date date = new Date(when);
			String timeStr;
			if (DateUtils.isToday(when))
				timeStr = DateFormat.getTimeFormat(mContext).format(date);
			else
				timeStr = DateFormat.getDateFormat(mContext).format(date);
			backgroudNotif.contentView.setTextViewText(R.id.time, timeStr);
			backgroudNotif.contentView.setTextViewText(R.id.text2,
					mContext.getText(R.string.notification_status_offline));
			backgroudNotif.contentView.setImageViewResource(R.id.icon,
					R.drawable.app_icon_offline);
			backgroudNotif.icon = R.drawable.app_icon_offline;
			backgroudNotif.tickerText = mContext
					.getText(R.string.notification_offline);
			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(R.string.app_name, backgroudNotif);
		}
	}

	/**
	 * Start hook for an activity; init is given the application context, so mContext is not tied
	 * to this activity.
	 */
	public static void cancelBackgroudNotificationIf(Activity activity) {
		if (!mIMiChatInited)
			init(activity.getApplicationContext());
		Log.d(TAG, "-->[activity start]:" + activity.toString());
		// The previous top moves to the bottom slot before this activity becomes the top.
		mBottomRunningActivity = mTopRunningActivity;
		mTopRunningActivity = activity;
		if(!activityStack.contains(activity))
		{
		    Log.d(TAG, "-->[add Activity From activityStack]:" + activity);
		    activityStack.add(activity);			
		}
		Log.d(TAG, "-->[activityStack]:" + activityStack.toString());
		// The count rises on every start, even for an activity already in the stack, to match the
		// decrement on each of its stops.
		mRunningActivityCount++;
		Log.d(TAG, "-->[mRunningActivity]:" + mRunningActivityCount);
		// Coming back to the foreground removes the notification and drops both objects, so any
		// later update or finish call does nothing until a new notification is built.
		if (mNotificationExist) {
			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(R.string.app_name);
			mNotificationExist = false;
			backgroudNotif = null;
			downloadNotif = null;
			
			if(SystemPreferencesUtils.getSearchSet(mContext) ==0)
            PtsWrapper.setSearchMaskStatus(0);
		}
	}

	/**
	 * Removes the activity without changing the running count; if the stack is then empty, fini
	 * runs even when the activity was never in it.
	 */
	public static void removeActivityFromRemainList(Activity activity)
	{
		if (mIMiChatInited) {
			if(activityStack.contains(activity))
			{
			    Log.d(TAG, "-->[remove Activity From activityStack]:" + activity);
			    activityStack.remove(activity);
			}
		    if(activityStack.size() ==0)
		    {
		    	fini();
		    }
		}  
	}

	/**
	 * True only when initialised, the stack is not empty and the count is exactly 0; a negative
	 * count gives false here, although the stop paths treat it as background.
	 */
	public static boolean isAppRunningBackground() {
		if (mIMiChatInited && (!activityStack.isEmpty()) && (mRunningActivityCount==0))
			return true;
		return false;
	}

	/**
	 * Returns the last activity that stopped without finishing; neither fini nor init clears it.
	 */
	public static Activity getTopStopedActivity() {
		return mTopStopedActivity;
	}  
    public static Activity getRunningActivity() {
        return mTopRunningActivity;
    }
    //for download data notif

    public static void showDownLoadingNotificationIf(Activity activity, boolean isActivityfinished) {
        // Works like the background stop hook, except that a finish does not shift the running
        // slots and a plain stop records neither the stopped activity nor the slots; in the
        // background it posts the download notification.
        if (mIMiChatInited) {
            Log.d(TAG, "-->[activity stop]:" + activity);
            if(activityStack.contains(activity))
            {
                mRunningActivityCount--;
                
                if(isActivityfinished)
                {
                    Log.d(TAG, "-->[remove Activity From activityStack]:" + activity);
                    activityStack.remove(activity);
                    if(activityStack.size() ==0)
                    {
                        fini();
                    }    
                }
                else
                {
                    Log.d(TAG, "-->[activityStack]:" + activityStack.toString());
                    Log.d(TAG, "-->[mRunningActivity]:" + mRunningActivityCount);
                    if (mRunningActivityCount <= 0) {
                        Intent intent = new Intent();
                        ComponentName componentName = new ComponentName(
                                "com.welvidor.imichat", "com.welvidor.imichat.LoginProcessActivity");
                        intent.setComponent(componentName);
                        intent.setAction("android.intent.action.MAIN");
                        intent.addCategory("android.intent.category.LAUNCHER");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                                0, intent, 0);

                        long when = System.currentTimeMillis();
                        downloadNotif = new Notification(R.drawable.app_icon_online,
                                mContext.getString(R.string.imchat_notification_downloading), when);
                        downloadNotif.flags |= Notification.FLAG_ONGOING_EVENT;
                        downloadNotif.contentIntent = contentIntent;
                        downloadNotif.contentView = new RemoteViews(
                                mContext.getPackageName(), R.layout.downloading_notification);
                        // The starting text is the downloading label followed by " 0%", to match
                        // the empty bar set next.
                        String text = mContext.getString(R.string.imchat_notification_downloading) + " 0%";
                        downloadNotif.contentView.setTextViewText(R.id.text1, text);
                        // The bar's maximum is 100 and indeterminate is false, so later progress
                        // values are read as percentages.
                        downloadNotif.contentView.setProgressBar(R.id.downloadbar, 100, 0, false);
                        NotificationManager nm = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.notify(R.string.app_name, downloadNotif);
                        mNotificationExist = true;

                        
                        if(SystemPreferencesUtils.getSearchSet(mContext) ==0)
                        PtsWrapper.setSearchMaskStatus(1);
                    }
                }
            }
        }
    }

    /**
     * Expects progress in 0..100 to match the bar's maximum; for example, 42 draws the bar at 42
     * of 100 and sets the text to the label plus " 42%". It does nothing when no download
     * notification is posted.
     */
    public static void UpdateDownLoadingNotification(int progress) {
        Log.d(TAG, "-->[Update DownLoading progress]: " + progress + "%");
        if (downloadNotif != null) {
            downloadNotif.contentView.setProgressBar(R.id.downloadbar, 100, progress, false);
            String text = mContext.getString(R.string.imchat_notification_downloading) + " "+progress + "%";
            downloadNotif.contentView.setTextViewText(R.id.text1, text);
            NotificationManager nm = (NotificationManager) mContext
            .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(R.string.app_name, downloadNotif);

        }
    }
    public static void showDownLoadFinishNotification(Activity activity, int result) {
        Log.d(TAG, "-->[show DownLoad Finish Notification result]: " + result);
        // Runs only when initialised and in the background; result 0 maps to complete, -1 to fail
        // and -2 to insufficient storage, and any other value leaves text null.
        if (mIMiChatInited&&(mRunningActivityCount<=0)) {
            String text = null;
            switch(result)
            {
                case 0:
                    text = mContext.getString(R.string.imchat_notification_download_complete);
                    break;
                case -1:
                    text = mContext.getString(R.string.imchat_notification_download_fail);
                    break;
                case -2:
                    text = mContext.getString(R.string.imchat_notification_nsufficient_storage_space);
                    break;
                default:break;
            }
           
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(
                    "com.welvidor.imichat", "com.welvidor.imichat.LoginProcessActivity");
            intent.setComponent(componentName);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    0, intent, 0);

            long when = System.currentTimeMillis();
            // A finish notice is posted only when a downloading notification was built earlier,
            // and it replaces that one under the shared id.
            if(downloadNotif !=null)
            {
                downloadNotif = new Notification(R.drawable.app_icon_online,
                        text, when);
                // Assigning the flags instead of OR-ing them removes the ongoing flag, so the
                // notice goes away when tapped.
                downloadNotif.flags = Notification.FLAG_AUTO_CANCEL;
                // -1 turns on every default bit, so the device's default sound, vibration and
                // lights are used.
                downloadNotif.defaults = -1;
                downloadNotif.contentIntent = contentIntent;
                // Uses the background layout, with the time and result text, instead of the
                // progress layout.
                downloadNotif.contentView = new RemoteViews(
                        mContext.getPackageName(), R.layout.backgroud_notification);
                Date date = new Date(when);
                String timeStr;
                if (DateUtils.isToday(when))
                    timeStr = DateFormat.getTimeFormat(mContext).format(date);
                else
                    timeStr = DateFormat.getDateFormat(mContext).format(date);
                downloadNotif.contentView.setTextViewText(R.id.time, timeStr);
                downloadNotif.contentView.setTextViewText(R.id.text2, text);
                NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(R.string.app_name, downloadNotif);
                // The flag is set so the next start cancels this notice, and downloadNotif is
                // cleared so later progress updates are ignored.
                mNotificationExist = true;
                downloadNotif = null;
            }
        }
    }

}
