/*
 * Plain holder that pairs a message id and register id with a long timestamp for each step:
 * received, title read, read, shared, linked out and deleted. No field is derived or checked, and
 * each defaults to zero until set.
 */
package com.ss.sspushsdk.model;

public class MessageStatus {
	private long messageId;
	private long registerId;
	/**
	 * Each date is a bare long that nothing here converts or validates, so 0 is the value of any
	 * date that was never set.
	 */
	private long readDate;
	private long readTitleDate;
	private long receivedDate;
	private long sharedDate;
	private long linkedoutDate;
	private long deletedDate;
	
	public long getMessageId() {
		return messageId;
	}
	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}
	public long getRegisterId() {
		return registerId;
	}
	public void setRegisterId(long registerId) {
		this.registerId = registerId;
	}
	public long getReadDate() {
		return readDate;
	}
	public void setReadDate(long readDate) {
		this.readDate = readDate;
	}
	public long getReadTitleDate(){
		return readTitleDate;
	}
	public void setReadTitleDate(long readTitleDate){
		this.readTitleDate=readTitleDate;
	}
	public long getReceivedDate() {
		return receivedDate;
	}
	public void setReceivedDate(long receivedDate) {
		this.receivedDate = receivedDate;
	}
	public long getSharedDate() {
		return sharedDate;
	}
	public void setSharedDate(long sharedDate) {
		this.sharedDate = sharedDate;
	}
	public long getLinkedoutDate() {
		return linkedoutDate;
	}
	public void setLinkedoutDate(long linkedoutDate) {
		this.linkedoutDate = linkedoutDate;
	}
	public long getDeletedDate() {
		return deletedDate;
	}
	public void setDeletedDate(long deletedDate) {
		this.deletedDate = deletedDate;
	}	

}
