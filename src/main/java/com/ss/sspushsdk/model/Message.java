/*
 * Holds one push message and its local lifecycle state. It is built either from a server JSON
 * object or from the string extras of an Intent, and toContentValue flattens it into columns named
 * like the incoming keys. Both builders stamp receivedTime with the current clock and mark the
 * message received locally. Every read, title-read, linkout and deleted status starts at NOT_YET
 * with a null time. Timestamps cross the boundary as Unix seconds: incoming values are multiplied
 * by 1000 into a Date, and outgoing ones are divided back by DateTimeUtil.toUnixTime.
 */
package com.ss.sspushsdk.model;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import com.ss.sspushsdk.common.DateTimeUtil;
import com.ss.sspushsdk.enums.Status;

import java.util.Date;

import org.json.JSONObject;

public class Message {
	
	/**
	 * Log tag used only by fromServerIntent.
	 */
	private static String TAG="Message Model";
	
	private long messageId;
	private long registerId;
	private String title;
	private String content;
	private String messageTypeCode;
	private String categoryCode;
	private String imageUrl;
	private String webUrl;
	private int shareTo;
	private String externalTitle;
	private String externalUrl;
	private Date pushTime;
	/**
	 * From here on, each Date pairs with an int status that holds a Status code, and
	 * toContentValue writes a null Date as 0.
	 */
	private Date receivedTime;
	private int receivedStatus;
	private Date readTime;
	private int readStatus;
	private Date readTitleTime;
	private int readTitleStatus;
	private Date linkoutTime;
	private int linkoutStatus;
	private Date deletedTime;
	private int deletedStatus;
	private String page2Title;
	private String page3Title;
	private String page3Content;
	
	/**
	 * Leaves every field at its Java default: 0 for ids and statuses, null for strings and dates.
	 */
	public Message()
	{
	}
	
	/**
	 * Fills the fields from a server JSON object; fromServerJson decides the defaults for missing
	 * keys.
	 */
	public Message(JSONObject jsonMessage)
	{
		this.fromServerJson(jsonMessage);
	}
	
	/**
	 * Fills the fields from the string extras of an Intent; a malformed number leaves messageId at
	 * 0.
	 */
	public Message(Intent intent)
	{
		this.fromServerIntent(intent);
	}
	
	/**
	 * Uses the opt getters, so a missing key never throws: strings come back empty and numbers
	 * come back as 0.
	 */
	private void fromServerJson(JSONObject jsonMessage)
	{
		this.setMessageId(jsonMessage.optLong("MessageId"));// 訊息編號
		this.setRegisterId(registerId);// 唯一註冊編號(UUID), 裝置相關
		this.setTitle(jsonMessage.optString("Title"));// 標題
		this.setContent(jsonMessage.optString("Content"));// 訊息內容
		this.setMessageTypeCode(jsonMessage.optString("MessageTypeCode"));// 訊息類別代碼(G:一般訊息、S:系統訊息)
		this.setCategoryCode(jsonMessage.optString("CategoryCode"));// 應用程式定義之欄位
		this.setImageUrl(jsonMessage.optString("ImageUrl"));// 圖片連結
		this.setWebUrl(jsonMessage.optString("WebUrl"));//文章連結
		this.setShareTo(jsonMessage.optInt("ShareTo"));//是否可分享(不分享:0、分享:1)
		this.setExternalTitle(jsonMessage.optString("ExternalTitle"));// 外部連結標題
		this.setExternalUrl(jsonMessage.optString("ExternalUrl"));// 外部連結網址
		// PushTime arrives in seconds, so 1500000000 becomes 1500000000000 ms. A missing value
		// gives 0, so the Date is the zero instant rather than now, unlike the Intent path.
		this.setPushTime(new Date(jsonMessage.optLong("PushTime")*1000L));// 訊息寄送日期
		// Receipt is stamped with the device clock at construction, not taken from the server.
		this.setReceivedTime(new Date());// 已收取日期
		this.setReceivedStatus(Status.LOCAL_YES);//已收取狀態(已收取:1)
		this.setReadTime(null);// 已讀取日期
		this.setReadStatus(Status.NOT_YET);//已讀取狀態(已讀取:1)
		this.setReadTitleTime(null);// 已讀標題日期
		this.setReadTitleStatus(Status.NOT_YET);//已讀取標題狀態
		this.setDeletedStatus(Status.NOT_YET);//已刪除狀態(已刪除:1)			
		this.setDeletedTime(null);// 已刪除日期
		this.setLinkoutStatus(Status.NOT_YET);//外部連結狀態(未連結:0,已連結:1)
		this.setLinkoutTime(null);// 外部連結日期
		this.setPage2Title(jsonMessage.optString("Page2Title"));
		this.setPage3Title(jsonMessage.optString("Page3Title"));
		this.setPage3Content(jsonMessage.optString("Page3Content"));
	}
	
	/**
	 * Every extra is read as a String, so numeric fields are parsed here. getStringExtra gives
	 * null for an absent key, and parsing null or non-numeric text throws NumberFormatException.
	 */
	private void fromServerIntent(Intent intent)
	{
		// This is logged before parsing, so an absent id appears as null in the log.
		Log.d(TAG,"MessageId:"+intent.getStringExtra("MessageId"));
		try
		{
			// Parsed first, so if it fails no other field is set and the catch leaves messageId at
			// 0.
			this.setMessageId(Long.parseLong(intent.getStringExtra("MessageId")));// 訊息編號
			this.setTitle(intent.getStringExtra("Title"));// 標題
			this.setContent(intent.getStringExtra("Content"));// 訊息內容
			this.setMessageTypeCode(intent.getStringExtra("MessageTypeCode"));// 訊息類別代碼(G:一般訊息、S:系統訊息)
			this.setCategoryCode(intent.getStringExtra("CategoryCode"));// 應用程式定義之欄位
			this.setImageUrl(intent.getStringExtra("ImageUrl"));// 圖片連結
			this.setWebUrl(intent.getStringExtra("WebUrl"));//文章連結
			// A failure here comes after the fields above are set; the catch zeroes messageId but
			// keeps them, and every later field stays at its default.
			this.setShareTo(Integer.parseInt(intent.getStringExtra("ShareTo")));//是否可分享(不分享:0、分享:1)
			this.setExternalTitle(intent.getStringExtra("ExternalTitle"));// 外部連結標題
			this.setExternalUrl(intent.getStringExtra("ExternalUrl"));// 外部連結網址
			// An absent PushTime also throws here, which drops everything after this point.
			long pushTimeLong = Long.parseLong(intent.getStringExtra("PushTime"));
			// Zero means no push time was sent, so the current time is used; otherwise seconds
			// become milliseconds, for example 60 becomes 60000.
			if(pushTimeLong!=0)
				this.setPushTime(new Date(pushTimeLong*1000L));// 訊息寄送日期
			else
				this.setPushTime(new Date());// 訊息寄送日期

			this.setReceivedTime(new Date());// 已收取日期
			this.setReceivedStatus(Status.LOCAL_YES);//已收取狀態(已收取:1)
			this.setReadTime(null);// 已讀取日期
			this.setReadStatus(Status.NOT_YET);//已讀取狀態(已讀取:1)

			this.setReadTitleTime(null);// 已讀標題日期
			this.setReadTitleStatus(Status.NOT_YET);//已讀取標題狀態
			this.setDeletedTime(null);// 已刪除日期
			this.setDeletedStatus(Status.NOT_YET);//已刪除狀態(已刪除:1)
			this.setLinkoutTime(null);// 外部連結日期
			this.setLinkoutStatus(Status.NOT_YET);//外部連結狀態(未連結:0,已連結:1)
			this.setPage2Title(intent.getStringExtra("Page2Title"));
			this.setPage3Title(intent.getStringExtra("Page3Title"));
			this.setPage3Content(intent.getStringExtra("Page3Content"));
		}catch(NumberFormatException e)
		{
			// A messageId of 0 is how the parse failure shows on the object; the exception is
			// printed, not rethrown.
			this.setMessageId(0);// 訊息編號
			e.printStackTrace();
		}		
	}
	
	/**
	 * 轉換為 ContentValues，方便塞入資料庫
	 */
	public ContentValues toContentValue()
	{
		// Column keys match the server JSON keys and Intent extra names; ids and statuses go in as
		// numbers and strings go in as held, possibly null.
		ContentValues cv = new ContentValues();
		cv.put("MessageId", this.getMessageId());
		cv.put("RegisterId", this.getRegisterId());
		cv.put("Title", this.getTitle());
		cv.put("Content", this.getContent());
		cv.put("MessageTypeCode", this.getMessageTypeCode());
		cv.put("CategoryCode", this.getCategoryCode());
		cv.put("ImageUrl", this.getImageUrl());
		cv.put("WebUrl", this.getWebUrl());
		cv.put("ShareTo", this.getShareTo());
		cv.put("ExternalTitle", this.getExternalTitle());
		cv.put("ExternalUrl", this.getExternalUrl());
		// Dates go out as Unix seconds, with milliseconds divided by 1000 and the remainder
		// dropped. A null Date becomes 0, as with the unset ReadTime of a freshly received
		// message.
		cv.put("PushTime", DateTimeUtil.toUnixTime(this.getPushTime()));
		cv.put("ReceivedTime", DateTimeUtil.toUnixTime(this.getReceivedTime()));
		cv.put("ReceivedStatus", this.getReceivedStatus());
		cv.put("ReadTime", DateTimeUtil.toUnixTime(this.getReadTime()));
		cv.put("ReadStatus", this.getReadStatus());
		cv.put("ReadTitleTime", DateTimeUtil.toUnixTime(this.getReadTitleTime()));
		cv.put("ReadTitleStatus", this.getReadTitleStatus());
		cv.put("LinkoutTime", DateTimeUtil.toUnixTime(this.getLinkoutTime()));
		cv.put("LinkoutStatus", this.getLinkoutStatus());
		cv.put("DeletedTime", DateTimeUtil.toUnixTime(this.getDeletedTime()));
		cv.put("DeletedStatus", this.getDeletedStatus());
		cv.put("Page2Title", this.getPage2Title());
		cv.put("Page3Title", this.getPage3Title());
		cv.put("Page3Content", this.getPage3Content());
		return cv;
	}
	
	/**
	 * The accessors below store and return values as given, with no checks; the Date getters
	 * return the held instance itself.
	 */
	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId){
		this.messageId = messageId;
	}

	public long getRegisterId() {
		return registerId;
	}

	public void setRegisterId(long registerId) {
		this.registerId = registerId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMessageTypeCode() {
		return messageTypeCode;
	}

	public void setMessageTypeCode(String messageTypeCode) {
		this.messageTypeCode = messageTypeCode;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public int getShareTo() {
		return shareTo;
	}

	public void setShareTo(int shareTo) {
		this.shareTo = shareTo;
	}

	public String getExternalTitle() {
		return externalTitle;
	}

	public void setExternalTitle(String externalTitle) {
		this.externalTitle = externalTitle;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}

	public Date getPushTime() {
		return pushTime;
	}

	public void setPushTime(Date pushTime) {
		this.pushTime = pushTime;
	}

	public Date getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(Date receivedTime) {
		this.receivedTime = receivedTime;
	}

	public int getReceivedStatus() {
		return receivedStatus;
	}

	public void setReceivedStatus(int receivedStatus) {
		this.receivedStatus = receivedStatus;
	}
	
	public int getReadStatus(){
		return readStatus;
	}
	
	public void setReadStatus(int readStatus){
		this.readStatus=readStatus;
	}
	
	public Date getReadTitleTime(){
		return readTitleTime;
	}
	
	public void setReadTitleTime(Date readTitleTime){
		this.readTitleTime=readTitleTime;
	}
	
	public int getReadTitleStatus(){
		return readTitleStatus;
	}
	
	public void setReadTitleStatus(int readTitleStatus){
		this.readTitleStatus=readTitleStatus;
	}
	
	public int getLinkoutStatus(){
		return linkoutStatus;
	}
	
	public void setLinkoutStatus(int linkoutStatus){
		this.linkoutStatus=linkoutStatus;
	}
	
	public int getDeletedStatus(){
		return deletedStatus;
	}
	
	public void setDeletedStatus(int deletedStatus){
		this.deletedStatus=deletedStatus;
	}

	public Date getReadTime() {
		return readTime;
	}

	public void setReadTime(Date readTime) {
		this.readTime = readTime;
	}

	public Date getLinkoutTime() {
		return linkoutTime;
	}

	public void setLinkoutTime(Date linkoutTime) {
		this.linkoutTime = linkoutTime;
	}

	public Date getDeletedTime() {
		return deletedTime;
	}

	public void setDeletedTime(Date deletedTime) {
		this.deletedTime = deletedTime;
	}

	public String getPage2Title() {
		return page2Title;
	}

	public void setPage2Title(String page2Title) {
		this.page2Title = page2Title;
	}

	public String getPage3Title() {
		return page3Title;
	}

	public void setPage3Title(String page3Title) {
		this.page3Title = page3Title;
	}

	public String getPage3Content() {
		return page3Content;
	}

	public void setPage3Content(String page3Content) {
		this.page3Content = page3Content;
	}
	
}
