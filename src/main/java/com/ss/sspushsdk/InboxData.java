package com.ss.sspushsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ss.sspushsdk.common.DateTimeUtil;
import com.ss.sspushsdk.enums.Status;
import com.ss.sspushsdk.model.Message;
import com.ss.sspushsdk.model.MessageSharedStatus;
import com.ss.sspushsdk.model.MessageStatus;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Data access for the local inbox database: messages, per-community share states and the device
 * registration. Status columns hold Status constants, and rows with a status of 1 are what the
 * getNotUpdated methods collect.
 */
public class InboxData {
	private SQLiteDatabase inboxDb;
	/**
	 * Shared by all instances. Only a value above zero counts as known, so 0 or -1 makes
	 * getRegisterId query the Register table again.
	 */
	private static long mRegisterId;

	/**
	 * Every instance gets the one helper from InboxDbHelper.getDbHelper, so all of them write to
	 * the same database.
	 */
	public InboxData(Context context) {
		InboxDbHelper dbHelper = InboxDbHelper.getDbHelper(context);
		this.inboxDb = dbHelper.getWritableDatabase();
	}

	/**
	 * MessageId is the primary key, so a second insert with the same id is rejected.
	 * SQLiteDatabase.insert then returns -1 rather than throwing.
	 */
	void addMessage(Message message){

		this.inboxDb.insert(InboxDbHelper.TABLE_MESSAGE, null , message.toContentValue());
	}

	/**
	 * Inserts or updates the registration row and caches its id. Ids of zero or below are ignored
	 * entirely.
	 */
	void addRegister(long registerId, int memberId , String registerToken, long registerDate){
		if(registerId>0){
			Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_REGISTER, new String[]{"RegisterId"}, "RegisterId = ?", new String[]{""+registerId}, null, null, null);

			ContentValues cv = new ContentValues();
			cv.put("MemberId", memberId);
			cv.put("RegisterToken", registerToken);
			cv.put("RegisterDate", registerDate);

			// RegisterId is put into the values only on the insert branch, because the update keys
			// on it through the where clause.
			if(cursor.getCount()>0){
				this.inboxDb.update(InboxDbHelper.TABLE_REGISTER, cv, "RegisterId=?", new String[]{""+registerId});
			}else{
				cv.put("RegisterId", registerId);
				this.inboxDb.insert(InboxDbHelper.TABLE_REGISTER, null, cv);
			}
			cursor.close();
			mRegisterId = registerId;
		}
	}

	/**
	 * Returns Status.UNKNOW when no row has this id. Unlike getMessage, this also finds messages
	 * already marked deleted.
	 */
	public int getDeletedStatus(long messageId){
		int status= Status.UNKNOW;
		Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE, new String[]{"DeletedStatus"}, "messageId = ?", new String[]{""+messageId}, null, null, null);	
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			status = cursor.getInt(cursor.getColumnIndex("DeletedStatus"));					
		}
		cursor.close();
		return status;
	}

	public int getLinkoutStatus(long messageId){
		int status= Status.UNKNOW;
		Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE, new String[]{"LinkoutStatus"}, "messageId = ?", new String[]{""+messageId}, null, null, null);	
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			status = cursor.getInt(cursor.getColumnIndex("LinkoutStatus"));					
		}
		cursor.close();
		return status;
	}

	/**
	 * Returns a cursor already on its row, or null when the message is missing or its
	 * DeletedStatus is not 0. The caller closes a non-null cursor.
	 */
	public Cursor getMessage(long messageId) {
		// MessageId is aliased to _id because Android cursor adapters require an _id column.
		String[] columns = {"MessageId _id", "RegisterId", "Title" , "Content" , "MessageTypeCode" , "CategoryCode" , "ImageUrl" , "WebUrl" , "ShareTo" , "ExternalTitle" , "ExternalUrl" , "PushTime" , "ReceivedTime" , "ReceivedStatus" , "ReadStatus" , "ReadTitleStatus" , "LinkoutStatus", "DeletedStatus" , "Page2Title" , "Page3Title" , "Page3Content"};
		Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE, columns, "MessageId = ? and DeletedStatus = ?", new String[]{""+messageId , "0"}, null, null, null );

		if(cursor!=null && cursor.getCount()>0 ){
			cursor.moveToFirst();	
		}else{
			if(cursor!=null){
				cursor.close();
			}
			cursor = null;
		}
		
		return cursor;
	}

	/**
	 * Newest first by MessageId, with deleted rows left out. The cursor is not moved and the
	 * caller must close it.
	 */
	public Cursor getMessages() {
		String[] columns = {"MessageId _id", "RegisterId", "Title" , "Content" , "MessageTypeCode" , "CategoryCode" , "ImageUrl" , "WebUrl" , "ShareTo" , "ExternalTitle" , "ExternalUrl" , "PushTime" , "ReceivedTime" , "ReceivedStatus" , "ReadStatus" , "ReadTitleStatus" , "LinkoutStatus", "DeletedStatus" , "Page2Title" , "Page3Title" , "Page3Content"};
		Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE, columns, "DeletedStatus = ?", new String[]{"0"}, null, null, "MessageId Desc" );
		return cursor;	
	}

	/**
	 * Share states with SharedStatus 1, each tagged with the current register id. With no known
	 * register id the list is empty and no query runs.
	 */
	Collection<MessageSharedStatus> getNotUpdatedSharedStatuses() {
		List<MessageSharedStatus> messageSharedStatusList = new LinkedList<MessageSharedStatus>();
		long registerId = this.getRegisterId();
		
		if(registerId>0){
			String[] columns = {"MessageId", "CommunityType","SharedStatus","SharedTime"};
			Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE_SHARED, columns, "SharedStatus = 1 ", null, null, null, null );
			if (cursor!=null && cursor.getCount()>0) {
				while(cursor.moveToNext()) {
					MessageSharedStatus ms = new MessageSharedStatus();
					ms.setMessageId(cursor.getLong(cursor.getColumnIndex("MessageId")));
					ms.setRegisterId(registerId);

					ms.setCommunityType(cursor.getInt(cursor.getColumnIndex("CommunityType")));

					if(cursor.getInt(cursor.getColumnIndex("SharedStatus"))==Status.LOCAL_YES){
						ms.setSharedDate(cursor.getLong(cursor.getColumnIndex("SharedTime")));
					}
					
					messageSharedStatusList.add(ms);
				}
			}
			cursor.close();
		}

		return messageSharedStatusList;
	}

	/**
	 * Messages with any status column equal to 1. A date is copied only for the columns equal to
	 * Status.LOCAL_YES, so one MessageStatus may mix set and unset dates.
	 */
	Collection<MessageStatus> getNotUpdatedStatuses() {
		List<MessageStatus> messageStatusList = new LinkedList<MessageStatus>();
		long registerId = this.getRegisterId();

		if(registerId>0){
			String[] columns = {"MessageId", "ReceivedTime","ReceivedStatus","ReadTime","ReadStatus","ReadTitleTime","ReadTitleStatus","LinkoutTime","LinkoutStatus","DeletedTime","DeletedStatus"};
			Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE, columns, "ReceivedStatus = 1 or ReadStatus = 1 or ReadTitleStatus = 1 or LinkoutStatus = 1 or DeletedStatus = 1", null, null, null, null);
			if (cursor!=null && cursor.getCount()>0) {
				while(cursor.moveToNext()) {
					MessageStatus ms = new MessageStatus();
					ms.setMessageId(cursor.getLong(cursor.getColumnIndex("MessageId")));
					ms.setRegisterId(registerId);

					if(cursor.getInt(cursor.getColumnIndex("ReceivedStatus"))==Status.LOCAL_YES){
						ms.setReceivedDate(cursor.getLong(cursor.getColumnIndex("ReceivedTime")));
					}

					if(cursor.getInt(cursor.getColumnIndex("ReadStatus"))==Status.LOCAL_YES){
						ms.setReadDate(cursor.getLong(cursor.getColumnIndex("ReadTime")));
					}

					if(cursor.getInt(cursor.getColumnIndex("ReadTitleStatus"))==Status.LOCAL_YES){
						ms.setReadTitleDate(cursor.getLong(cursor.getColumnIndex("ReadTitleTime")));
					}
					
					if(cursor.getInt(cursor.getColumnIndex("LinkoutStatus"))==Status.LOCAL_YES){
						ms.setLinkedoutDate(cursor.getLong(cursor.getColumnIndex("LinkoutTime")));
					}

					if(cursor.getInt(cursor.getColumnIndex("DeletedStatus"))==Status.LOCAL_YES){
						ms.setDeletedDate(cursor.getLong(cursor.getColumnIndex("DeletedTime")));
					}

					messageStatusList.add(ms);
				}
			}
			cursor.close();
		}

		return messageStatusList;
	}

	public int getReadStatus(long messageId){
		int status= Status.UNKNOW;
		Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE, new String[]{"ReadStatus"}, "messageId = ?", new String[]{""+messageId}, null, null, null);	
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			status = cursor.getInt(cursor.getColumnIndex("ReadStatus"));					
		}
		cursor.close();
		return status;
	}

	/**
	 * Returns -1 when the message does not exist. Existing rows start at 0 through the column
	 * default.
	 */
	public int getReadTimes(long messageId){
		int readCount= -1;
		Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE, new String[]{"ReadCount"}, "messageId = ?", new String[]{""+messageId}, null, null, null);	
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			readCount = cursor.getInt(cursor.getColumnIndex("ReadCount"));					
		}
		cursor.close();
		return readCount;
	}

	public int getReadTitleStatus(long messageId){
		int status= Status.UNKNOW;
		Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE, new String[]{"ReadTitleStatus"}, "messageId = ?", new String[]{""+messageId}, null, null, null);	
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			status = cursor.getInt(cursor.getColumnIndex("ReadTitleStatus"));					
		}
		cursor.close();
		return status;
	}

	public int getReceivedStatus(long messageId){
		int status= Status.UNKNOW;
		Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE, new String[]{"ReceivedStatus"}, "messageId = ?", new String[]{""+messageId}, null, null, null);	
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			status = cursor.getInt(cursor.getColumnIndex("ReceivedStatus"));					
		}
		cursor.close();
		return status;
	}

	/**
	 * When the table has rows, the one with the newest RegisterDate is used. When it is empty, -1
	 * is returned and stored, and the next call queries again.
	 */
	public long getRegisterId(){
		if(mRegisterId > 0){
			return mRegisterId;
		}else{
			Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_REGISTER, new String[]{"RegisterId"}, null, null, null, null, "RegisterDate DESC");
			if(cursor.moveToNext()){
				mRegisterId = cursor.getLong(cursor.getColumnIndex("RegisterId"));
				cursor.close();
				return mRegisterId;
			}else{
				cursor.close();
				mRegisterId = -1;
				return -1;
			}
		}	
	}

	/**
	 * Also writes data. When no row exists for this message and community, one is inserted with
	 * Status.NOT_YET and the current time, and NOT_YET is returned.
	 */
	public int getSharedStatus(long messageId, int communityType){
		int status=Status.NOT_YET;
		Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE_SHARED, new String[]{"SharedStatus"}, "messageId = ? and CommunityType = ?", new String[]{""+messageId,""+communityType}, null, null, null);	
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			status = cursor.getInt(cursor.getColumnIndex("SharedStatus"));					
		}else{
			//Add Default status
			ContentValues cv = new ContentValues();
			cv.put("MessageId", messageId);
			cv.put("CommunityType", communityType);
			cv.put("SharedTime", DateTimeUtil.toUnixTime(new Date()));
			cv.put("SharedStatus", status);

			this.inboxDb.insert(InboxDbHelper.TABLE_MESSAGE_SHARED, null , cv);
		}
		cursor.close();
		return status;
	}

	/**
	 * COUNT(*) always yields one row, so no unread messages gives 0.
	 */
	public int getUnreadCount() {
		int count =0;

		Cursor cursor = this.inboxDb.query(InboxDbHelper.TABLE_MESSAGE, new String[]{"COUNT(*) as UnreadCount"}, "ReadStatus = ? and DeletedStatus = ?", new String[]{"0","0"}, null, null, null);	
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();			
			count = cursor.getInt(cursor.getColumnIndex("UnreadCount"));		
		}
		cursor.close();
		
		return count;
	}

	/**
	 * ReadCount is NOT NULL DEFAULT 0, so the increment never meets NULL. An unknown id changes
	 * nothing.
	 */
	void increaseReadCount(long messageId) {
		String sql = "update Message set ReadCount = ReadCount + 1 where MessageId = " + messageId;
		this.inboxDb.execSQL(sql);
	}

	/**
	 * The row is kept and only flagged with LOCAL_YES and a time, so getMessage and getMessages
	 * then skip it.
	 */
	public void removeMessage(long messageId) {
		ContentValues cv = new ContentValues();
		cv.put("DeletedStatus", Status.LOCAL_YES);
		cv.put("DeletedTime", DateTimeUtil.toUnixTime(new Date()) );
		this.inboxDb.update(InboxDbHelper.TABLE_MESSAGE, cv, "MessageId = ?", new String[]{""+messageId});
	}

	public void removeMessages(Set<Long>messageIds) {
		for(long messageId : messageIds){
			this.removeMessage(messageId);
		}
	}

	/**
	 * The time column is written only for Status.LOCAL_YES. Any other status leaves the earlier
	 * time in place. The same holds for the updaters below.
	 */
	void updateDeletedStatus(long messageId , int status) {
		ContentValues cv = new ContentValues();
		cv.put("DeletedStatus", status);

		if(status==Status.LOCAL_YES){
			cv.put("DeletedTime", DateTimeUtil.toUnixTime(new Date()) );
		}

		this.inboxDb.update(InboxDbHelper.TABLE_MESSAGE, cv, "MessageId = ?", new String[]{""+messageId});
	}

	void updateLinkedoutStatus(long messageId , int status ) {
		ContentValues cv = new ContentValues();
		cv.put("LinkoutStatus", status);

		if(status==Status.LOCAL_YES){
			cv.put("LinkoutTime", DateTimeUtil.toUnixTime(new Date()) );
		}

		this.inboxDb.update(InboxDbHelper.TABLE_MESSAGE, cv, "MessageId = ?", new String[]{""+messageId});
	}

	void updateReadStatus(long messageId , int status ) {
		ContentValues cv = new ContentValues();
		cv.put("ReadStatus", status);

		if(status==Status.LOCAL_YES){
			cv.put("ReadTime", DateTimeUtil.toUnixTime(new Date()) );
		}

		this.inboxDb.update(InboxDbHelper.TABLE_MESSAGE, cv, "MessageId = ?", new String[]{""+messageId});
	}

	void updateReadTitleStatus(long messageId , int status ) {
		ContentValues cv = new ContentValues();
		cv.put("ReadTitleStatus", status);

		if(status==Status.LOCAL_YES){
			cv.put("ReadTitleTime", DateTimeUtil.toUnixTime(new Date()) );
		}

		this.inboxDb.update(InboxDbHelper.TABLE_MESSAGE, cv, "MessageId = ?", new String[]{""+messageId});
	}

	/**
	 * ReceivedTime is left unchanged here whatever the status.
	 */
	void updateReceivedStatus(long messageId , int status) {
		ContentValues cv = new ContentValues();
		cv.put("ReceivedStatus", status);		
		this.inboxDb.update(InboxDbHelper.TABLE_MESSAGE, cv, "MessageId = ?", new String[]{""+messageId});
	}

	/**
	 * Only updates. If getSharedStatus has not yet created the row for this pair, nothing is
	 * written.
	 */
	void updateSharedStatus(long messageId, int communityType, int status) {
		ContentValues cv = new ContentValues();
		cv.put("SharedStatus", status);	
		
		if(status==Status.LOCAL_YES){
			cv.put("SharedTime", DateTimeUtil.toUnixTime(new Date()));
		}
		
		this.inboxDb.update(InboxDbHelper.TABLE_MESSAGE_SHARED, cv, "MessageId = ? and CommunityType = ?", new String[]{""+messageId,""+communityType});
	}
}
