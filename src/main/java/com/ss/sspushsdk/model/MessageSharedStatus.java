/*
 * Plain holder for one share of a message: the message id, the register id, a community type code
 * and the moment it was shared. Every field defaults to zero until its setter is called.
 */
package com.ss.sspushsdk.model;

public class MessageSharedStatus {
	private long messageId;
	private long registerId;
	private int communityType;
	private long sharedDate;
	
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
	public int getCommunityType() {
		return communityType;
	}
	public void setCommunityType(int communityType) {
		this.communityType = communityType;
	}
	public long getSharedDate() {
		return sharedDate;
	}
	public void setSharedDate(long sharedDate) {
		this.sharedDate = sharedDate;
	}
}
