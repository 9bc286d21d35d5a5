/*
 * Handles callbacks from the GCM library. Each received push is parsed into a Message, stored in
 * the local inbox when it has a positive id, optionally shown as a system notification, reported
 * back through InboxApi and rebroadcast locally. Registration, unregistration and errors are
 * logged and forwarded as LocalBroadcastManager broadcasts carrying the token or the error text.
 * Listeners inside the app observe GCM events by registering for the SSACTION_* actions.
 */
package com.ss.sspushsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.ss.sspushsdk.common.Logger;
import com.ss.sspushsdk.model.Message;

public class PushGCMService extends GCMBaseIntentService {
	/**
	 * Created lazily on the first message and then shared by all later messages, built with the
	 * context of that first call.
	 */
	private static InboxApi mInboxApi =null;
	private static PushManager mPushManager = null;

	  @Override
	  protected void onMessage(Context context, Intent intent) {
		  if(PushGCMService.mInboxApi==null){
				PushGCMService.mInboxApi = new InboxApi(context);			
			}

			if(PushGCMService.mPushManager==null){
				PushGCMService.mPushManager = new PushManager(context);		
			}
	    
		  Logger.info(PushGCMService.class, "接收到GCM的擴播訊息!");		  

		  //重建Intet
		  intent.setAction("SSACTION_GCM_MESSAGE_RECEIVED");
		  
		  Message message = new Message(intent);		 
		  
		  if(message.getMessageId()>0){
			  InboxData inboxData = new InboxData(context);
			  inboxData.addMessage( message);
			  
		  }
		 	  		
	   	   	  
		  if(mPushManager.getNotificationSwitch()){
			  generateNotification(context,message.getTitle());
		  }
		  
		  // Sent after the store call so that inbox listeners that reload can see the new message.
		  Intent inboxIntent = new Intent("SSACTION_INBOX_UPDATED");       
		  
		  LocalBroadcastManager.getInstance(context).sendBroadcast(inboxIntent);  	
		  
		  PushGCMService.mInboxApi.processReceivedStatus(message.getMessageId());
		  
		  LocalBroadcastManager.getInstance(context).sendBroadcast(intent);  		   		  
	  }
	
	  @Override
	  protected void onError(Context context, String error) {
		  Logger.error(PushGCMService.class, "接收到GCM的錯誤訊息:" + error);	  
		  Intent intent = new Intent("SSACTION_GCM_ERROR");	   
		  intent.putExtra("Error" , error);	
		  LocalBroadcastManager.getInstance(context).sendBroadcast(intent);  	  
	  }
	  
	  @Override
	  protected void onRegistered(Context context, String registerToken) {
		  Logger.info(PushGCMService.class, "接收到GCM的註冊完成訊息,RegosterToken:"+registerToken );
		  
		  Intent intent = new Intent("SSACTION_GCM_REGID_RECEIVED");
		  intent.putExtra("RegisterToken", registerToken);
		  LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

	  }

	  @Override
	  protected void onUnregistered(Context context, String registerToken) {
		  Logger.info(PushGCMService.class, "接收到GCM的取消註冊訊息,RegosterToken:"+registerToken );		  
		  
		  Intent intent = new Intent("SSACTION_GCM_REGID_REMOVED");
		  intent.putExtra("RegisterToken", registerToken);
		  LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	  }

  private void generateNotification(Context context, String message) {
	  
	    long when = System.currentTimeMillis();
	    NotificationManager notificationManager = (NotificationManager) context
	                .getSystemService(Context.NOTIFICATION_SERVICE);

	    // This first Notification only carries the icon value; it is replaced below by the one the
	    // builder creates.
	    Notification notification = new Notification();
	    
	    //设置小圖標
	    notification.icon = PushSetting.getNotificationIcon(context);
	    Logger.debug(PushGCMService.class, "notification icon:"+PushSetting.getNotificationIcon(context));
	    notification.tickerText = message;
	    notification.when = when;
	    
	    Intent notificationIntent = new Intent("com.ss.sspushsdk.MAIN_INBOX");
	    String packageName =context.getPackageName();	 
	    Logger.debug(PushGCMService.class, "package name:" + packageName);
	    notificationIntent.setPackage(packageName);
	    // These flags bring an existing inbox activity to the front and clear activities above it,
	    // instead of stacking a new copy.
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // With request code 0 and no flags, every notification shares one PendingIntent for this
	    // intent.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	    
	    
	    //设置提示信息 
	    notification = new Notification.Builder(context).setSmallIcon(notification.icon).setTicker(message).setWhen(when)
	    		.setContentTitle(PushSetting.getNotificationTitle(context)).setContentText(message).setContentIntent(pendingIntent).build();

	    
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;

	    // The fixed id 0 makes each new push replace the previous notification rather than add
	    // another.
	    notificationManager.notify(0, notification);   

	  }
  
}
