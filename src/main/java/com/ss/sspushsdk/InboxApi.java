/*
 * Keeps per-message status flags in a local InboxData store and mirrors them to a remote push
 * service through asynchronous HTTP posts. Each processXxx method compares the stored flag with
 * Status.SERVER_YES and, if it is lower, posts the change with the current Unix time through a
 * private updateXxxToServer helper. The callback sets the flag to SERVER_YES when the reply's
 * ReturnCode is 0, or records LOCAL_YES when the request fails. The two bulk methods resend
 * whatever the store reports as not yet updated and promote those rows on success. Every network
 * call is skipped when the store holds no register id above zero, and results reach callers only
 * through PushHandler.onComplete.
 */
package com.ss.sspushsdk;

import android.content.Context;
import android.database.Cursor;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ss.sspushsdk.common.DateTimeUtil;
import com.ss.sspushsdk.common.HttpClientUtil;
import com.ss.sspushsdk.common.Logger;
import com.ss.sspushsdk.enums.Status;
import com.ss.sspushsdk.interfaces.PushHandler;
import com.ss.sspushsdk.model.Message;
import com.ss.sspushsdk.model.MessageSharedStatus;
import com.ss.sspushsdk.model.MessageStatus;

import java.util.Collection;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxApi {
	/**
	 * Source of the register id and of every per-message flag; the HTTP callbacks below write back
	 * into it after the request returns.
	 */
	private InboxData mInboxData;
	private Context mContext;
			
	/**
	 * The context is kept as well as passed to InboxData because the two bulk JSON posts need it.
	 */
	public InboxApi(Context context) {
		mContext = context;
		mInboxData = new InboxData(context);
	}
	
	/**
	 * Posts whether notifications are enabled for this registration. With no register id above
	 * zero nothing is sent and the handler is never called. On success the raw body is passed on
	 * unparsed, so the caller must check ReturnCode itself; on failure the handler gets a small
	 * JSON-like string carrying the HTTP status code.
	 */
	private void receivePushSwitch(boolean isEnabled, final PushHandler pushHandler) {
		long registerId = mInboxData.getRegisterId();
		if (registerId > 0) {
			RequestParams params = new RequestParams();
			params.put("RegisterId", registerId);
			params.put("IsEnabled", isEnabled);
			HttpClientUtil.asyncPost("https://push-api.example:10080/api/register/EnbableNotification", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
					if (pushHandler != null) {
						pushHandler.onComplete(true, new String(responseBody));
					}
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
					if (pushHandler != null) {
						pushHandler.onComplete(false, "{ statusCode: " + statusCode + "}");
					}
				}
			});
		}
	}
	
	/**
	 * Fetches messages the server has not yet delivered and stores each one. A non-zero ReturnCode
	 * stores nothing, yet the handler still gets true with the raw body, so true only means the
	 * reply parsed. A JSONException from a malformed reply or entry reaches the handler as false
	 * with the exception text, and entries added before the bad one stay stored.
	 */
	public void getRemoteMessages(final PushHandler pushHandler) {
		long registerId = mInboxData.getRegisterId();
		if (registerId > 0) {
			RequestParams params = new RequestParams("RegisterId", registerId);
			HttpClientUtil.asyncPost("https://push-api.example:10080/api/message/GetNotSentMessages", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
					JSONObject jsonResult;
					try {
						jsonResult = new JSONObject(new String(responseBody));
						int returnCode = jsonResult.getInt("ReturnCode");
						if (returnCode == 0) {
							JSONArray jsonData = jsonResult.getJSONArray("Data");
							for (int i = 0 ; i < jsonData.length(); i++){
								mInboxData.addMessage(new Message(jsonData.getJSONObject(i)));
							}
						}
						if (pushHandler != null) {
							pushHandler.onComplete(true, new String(responseBody));
						}
					} 
					catch (JSONException e) {
						if (pushHandler != null) {
							pushHandler.onComplete(false, e.getMessage());
						}
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
					Logger.error(InboxApi.class, "取得Inbox訊息失敗!");
					if (pushHandler != null) {
						pushHandler.onComplete(false, "{ statusCode: " + statusCode + "}");
					}
				}
			});
		}
	}
	
	public void processAllReadTitleStatus() {
		final Cursor cursor = mInboxData.getMessages();
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		
		while (cursor.moveToNext()) {
			// The _id column value is what gets passed as the message id to the server calls.
			final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));

			// Each call may start its own asynchronous post, so this loop can issue one request
			// for every row whose flag is below SERVER_YES.
			processReadTitleStatus(messageId);
		}
		cursor.close();
	}
	
	/**
	 * Only flags below SERVER_YES trigger a post, so an already acknowledged row is skipped. In
	 * the callback, a parsed reply with a non-zero ReturnCode or unparseable JSON leaves the flag
	 * unchanged, while an HTTP failure writes LOCAL_YES. With no register id stored, the callback
	 * never runs and the flag stays as it was.
	 */
	public void processReadTitleStatus(final long messageId) {
		if (mInboxData.getReadTitleStatus(messageId) < Status.SERVER_YES) {
			updateReadTitleToServer(messageId, DateTimeUtil.toUnixTime(new Date()), new PushHandler() {
				public void onComplete(boolean isSuccess, String message) {
					if(isSuccess) {
						try {
							JSONObject jsonObject = new JSONObject(message);
							if(jsonObject.getInt("ReturnCode") == 0) {
								mInboxData.updateReadTitleStatus(messageId, Status.SERVER_YES);
								Logger.info(InboxApi.class, "更新已讀標題到主機完成,MessageId:" + messageId);
							}
						} 
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						mInboxData.updateReadTitleStatus(messageId, Status.LOCAL_YES);
						Logger.warn(InboxApi.class, "更新已讀標題到主機未完成,僅更新到本地DB,MessageId:" + messageId);
					}
				}
			});
		}
	}

	/**
	 * Same walk as processAllReadTitleStatus, applied to the deleted flag. An empty cursor just
	 * skips the loop.
	 */
	public void processAllDeletedStatus() {
		final Cursor cursor = mInboxData.getMessages();
		if(cursor != null){
			while (cursor.moveToNext()) {
				final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
				
				processDeletedStatus(messageId);
			}
			cursor.close();
		}
	}
	
	/**
	 * Each id is marked deleted locally first, so the local state holds even if the post fails or
	 * no register id is stored. The push only happens because processDeletedStatus still finds
	 * that LOCAL_YES value below SERVER_YES.
	 */
	public void processDeletedStatuses(Collection<Long> messageIds) {
		for (final long messageId : messageIds) {
			mInboxData.updateDeletedStatus(messageId, Status.LOCAL_YES);
			processDeletedStatus(messageId);
		}
	}
	
	/**
	 * Same check-post-update pattern as processReadTitleStatus, using the deleted flag and the
	 * Delete action.
	 */
	public void processDeletedStatus(final long messageId) {
		if (mInboxData.getDeletedStatus(messageId) < Status.SERVER_YES) {
			updateDeleteToServer(messageId, DateTimeUtil.toUnixTime(new Date()), new PushHandler() {
				public void onComplete(boolean isSuccess, String message) {
					if(isSuccess) {
						try {
							JSONObject jsonObject = new JSONObject(message);
							if(jsonObject.getInt("ReturnCode") == 0) {
								mInboxData.updateDeletedStatus(messageId, Status.SERVER_YES);
								Logger.info(InboxApi.class, "更新已刪除狀態到主機完成,MessageId:" + messageId);
							}
						} 
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						mInboxData.updateDeletedStatus(messageId, Status.LOCAL_YES);
						Logger.warn(InboxApi.class, "更新已刪除狀態到主機未完成,僅更新到本地DB,MessageId:" + messageId);
					}
				}
			});
		}
	}
	
	/**
	 * Same pattern for the link-out flag. It is read with getLinkoutStatus but written with
	 * updateLinkedoutStatus.
	 */
	public void processLinkoutStatus(final long messageId) {
		if (mInboxData.getLinkoutStatus(messageId) < Status.SERVER_YES) {
			updateLinkoutToServer(messageId, DateTimeUtil.toUnixTime(new Date()), new PushHandler() {
				public void onComplete(boolean isSuccess, String message) {
					if(isSuccess) {
						try {
							JSONObject jsonObject = new JSONObject(message);
							if(jsonObject.getInt("ReturnCode") == 0) {
								mInboxData.updateLinkedoutStatus(messageId, Status.SERVER_YES);
								Logger.info(InboxApi.class, "更新已點選連結的狀態到主機完成,MessageId:" + messageId);
							}
						} 
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						mInboxData.updateLinkedoutStatus(messageId, Status.LOCAL_YES);
						Logger.warn(InboxApi.class, "更新已點選連結的狀態到主機未完成,僅更新到本地DB,MessageId:" + messageId);
					}
				}
			});
		}
	}
	
	/**
	 * Besides syncing the read flag like the other process methods, every call also bumps the
	 * local read counter and posts the new total. This happens even when the flag is already
	 * SERVER_YES.
	 */
	public void processReadStatus(final long messageId) {
		if(mInboxData.getReadStatus(messageId) < Status.SERVER_YES) {
			updateReadToServer(messageId, DateTimeUtil.toUnixTime(new Date()), new PushHandler() {
				public void onComplete(boolean isSuccess, String message) {
					if(isSuccess) {
						try {
							JSONObject jsonObject = new JSONObject(message);
							if(jsonObject.getInt("ReturnCode") == 0) {
								mInboxData.updateReadStatus(messageId, Status.SERVER_YES);
								Logger.info(InboxApi.class, "更新已讀狀態到主機完成,MessageId:" + messageId);
							}
						} 
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						mInboxData.updateReadStatus(messageId, Status.LOCAL_YES);
						Logger.warn(InboxApi.class, "更新已讀狀態到主機未完成,僅更新到本地DB,MessageId:" + messageId);
					}
				}
			});
		}
		
		// The count is read back after the increment, so the server receives the updated total.
		// The post passes no handler, so its outcome only shows in the log.
		mInboxData.increaseReadCount(messageId);
		updateReadCountToServer(messageId, mInboxData.getReadTimes(messageId), null);
	}
	
	/**
	 * Same pattern for the received flag and the Receive action.
	 */
	public void processReceivedStatus(final long messageId) {
		if (mInboxData.getReceivedStatus(messageId) < Status.SERVER_YES) {
			updateReceiveToServer(messageId, DateTimeUtil.toUnixTime(new Date()), new PushHandler() {
				public void onComplete(boolean isSuccess, String message) {
					if(isSuccess) {
						try {
							JSONObject jsonObject = new JSONObject(message);
							if(jsonObject.getInt("ReturnCode") == 0) {
								Logger.info(InboxApi.class, "UpdateReceived is done!");
								mInboxData.updateReceivedStatus(messageId, Status.SERVER_YES);
								Logger.info(InboxApi.class, "更新已接收狀態到主機完成,MessageId:" + messageId);
							}
						} 
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						mInboxData.updateReceivedStatus(messageId, Status.LOCAL_YES);
						Logger.warn(InboxApi.class, "更新已接收狀態到主機未完成,僅更新到本地DB,MessageId:" + messageId);
					}
				}
			});
		}
	}
	
	/**
	 * The shared flag is stored per message and per community type. Each community type is checked
	 * and updated separately, and communityType is passed through to the request and to both
	 * callback outcomes.
	 */
	public void processSharedStatus(final long messageId, final int communityType) {
		if (mInboxData.getSharedStatus(messageId, communityType) < Status.SERVER_YES) {
			updateSharedStatusToServer(messageId, communityType, DateTimeUtil.toUnixTime(new Date()), new PushHandler() {
				public void onComplete(boolean isSuccess, String message) {
					if(isSuccess) {
						try {
							JSONObject jsonObject = new JSONObject(message);
							if(jsonObject.getInt("ReturnCode") == 0) {
								Logger.info(InboxApi.class, "UpdateShared is done!");
								mInboxData.updateSharedStatus(messageId, communityType, Status.SERVER_YES);
								Logger.info(InboxApi.class, "更新已分享狀態到主機完成,MessageId:" + messageId);
							}
						} 
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						mInboxData.updateSharedStatus(messageId, communityType, Status.LOCAL_YES);
						Logger.warn(InboxApi.class, "更新已分享態到主機未完成,僅更新到本地DB,MessageId:" + messageId);
					}
				}
			});
		}
	}
	
	/**
	 * Thin wrappers that pick the action name updateStatusToServer appends to its endpoint path;
	 * "Delete", for example, selects the UpdateDelete endpoint.
	 */
	private void updateDeleteToServer(final long messageId, final long deletedTime, final PushHandler pushHandler) {
		updateStatusToServer("Delete", messageId, deletedTime, pushHandler);
	}
	
	private void updateLinkoutToServer(final long messageId, final long linkoutTime, final PushHandler pushHandler) {
		updateStatusToServer("Linkout", messageId, linkoutTime, pushHandler);
	}
	
	/**
	 * Sends the read count under Counter along with MessageId and RegisterId. Unlike the flag
	 * updates, it uses its own endpoint and logs both outcomes.
	 */
	private void updateReadCountToServer(final long messageId, final int readCount, final PushHandler pushHandler) {
		long registerId = mInboxData.getRegisterId();
		if (registerId > 0) {
			RequestParams params = new RequestParams();
			params.put("MessageId", messageId);
			params.put("RegisterId", registerId);
			params.put("Counter", readCount);
			
			HttpClientUtil.asyncPost("https://push-api.example:10080/api/message/UpdateReadCount", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
					Logger.info(InboxApi.class, "更新讀取次數成功!");
					if (pushHandler != null) {
						pushHandler.onComplete(true, new String(responseBody));
					}
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
					Logger.error(InboxApi.class, "更新讀取次數失敗!");
					if (pushHandler != null) {
						pushHandler.onComplete(false, "{ statusCode: " + statusCode + "}");
					}
				}
			});
		}
	}
	
	private void updateReadTitleToServer(final long messageId, final long readTime, final PushHandler pushHandler) {
		updateStatusToServer("ReadTitle", messageId, readTime, pushHandler);
	}
	
	private void updateReadToServer(final long messageId, final long readTime, final PushHandler pushHandler) {
		updateStatusToServer("Read", messageId, readTime, pushHandler);
	}
	
	private void updateReceiveToServer(final long messageId, final long receivedTime, final PushHandler pushHandler) {
		updateStatusToServer("Receive", messageId, receivedTime, pushHandler);
	}
	
	/**
	 * Like updateStatusToServer, but it adds CommunityType so each share is reported per
	 * community, with the share time under When.
	 */
	private void updateSharedStatusToServer(long messageId, final int communityType, long sharedDate, final PushHandler pushHandler) {
		long registerId = mInboxData.getRegisterId();
		if (registerId > 0) {
			RequestParams params = new RequestParams();
			params.put("MessageId", messageId);
			params.put("RegisterId", registerId);
			params.put("CommunityType", communityType);
			params.put("When", sharedDate);
			
			HttpClientUtil.asyncPost("https://push-api.example:10080/api/message/UpdateSharedTo", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
					Logger.info(InboxApi.class, "更新分享狀態成功!");
					
					if (pushHandler != null) {
						pushHandler.onComplete(true, new String(responseBody));
					}
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
					Logger.error(InboxApi.class, "更新分享狀態失敗!");
					
					if (pushHandler != null) {
						pushHandler.onComplete(false, "{ statusCode: " + statusCode + "}");
					}
				}
			});
		}
	}
	
	/**
	 * Shared sender for the single-flag updates: it posts MessageId, RegisterId and When (the
	 * caller's Unix time) to an endpoint named Update plus actionType. The raw body goes to the
	 * handler on success, leaving ReturnCode checks to the callers' callbacks. If no register id
	 * is stored, the handler is never called.
	 */
	private void updateStatusToServer(String actionType, final long messageId, final long when, final PushHandler pushHandler) {
		long registerId = mInboxData.getRegisterId();
		if (registerId > 0) {
			RequestParams params = new RequestParams();
			params.put("MessageId", messageId);
			params.put("RegisterId", registerId);
			params.put("When", when);
			HttpClientUtil.asyncPost("https://push-api.example:10080/api/message/Update" + actionType, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
					if (pushHandler != null) {
						pushHandler.onComplete(true, new String(responseBody));
					}
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
					if (pushHandler != null) {
						pushHandler.onComplete(false, "{ statusCode: " + statusCode + "}");
					}
				}
			});
		}
	}

	/**
	 * Sends, in one JSON post, every share status the store reports as not yet updated, and on
	 * ReturnCode 0 promotes each of those rows to SERVER_YES. The handler is not called at all
	 * when no register id is stored or the list is empty.
	 */
	public void updateUnfinishedSharedStatusesToServer(final PushHandler pushHandler) {
		if(mInboxData.getRegisterId() > 0) {
			final Collection<MessageSharedStatus> sharedMessages = mInboxData.getNotUpdatedSharedStatuses();
			if (sharedMessages.size() != 0) {
				HttpClientUtil.asyncPostJson(mContext, "https://push-api.example:10080/api/message/UpdateUnfinishedSharedStatus", sharedMessages, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
						try {
							JSONObject jsonObject = new JSONObject(new String(responseBody));
							if(jsonObject.getInt("ReturnCode") == 0) {
								//* Update current message status to db.
								Logger.info(InboxApi.class, "更新所有分享狀態完成!");
								// The collection captured before the post is reused here, so only
								// the rows actually sent are promoted; a share recorded while the
								// request was in flight keeps its flag.
								for (final MessageSharedStatus message : sharedMessages) {
									final long messageId = message.getMessageId();
									final int communityType = message.getCommunityType();
									mInboxData.updateSharedStatus(messageId, communityType, Status.SERVER_YES);
								}
								
								if (pushHandler != null) {
									pushHandler.onComplete(true, new String(responseBody));
								}
								return;
							}
							// A parsed reply with a non-zero ReturnCode leaves every row unchanged
							// and hands the raw body back as a failure.
							Logger.error(InboxApi.class, "更新所有分享狀態失敗!");
							if (pushHandler != null) {
								pushHandler.onComplete(false, new String(responseBody));
							}
						} 
						catch (JSONException e) {
							e.printStackTrace();
							if (pushHandler != null) {
								pushHandler.onComplete(false, e.getMessage());
							}
						}
					}

					@Override
					public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
						Logger.error(InboxApi.class, "更新所有狀態失敗!");
						if (pushHandler != null) {
							pushHandler.onComplete(false, "{ statusCode: " + statusCode + "}");
						}
					}
				});
			}
		}
	}
	
	/**
	 * Bulk resend of the five per-message flags. It posts every row the store reports as not yet
	 * updated, and on ReturnCode 0 promotes only the flags whose date in that row is above zero.
	 * As in the shared variant, the handler is skipped when no register id is stored or nothing is
	 * pending.
	 */
	public void updateUnfinishedStatusesToServer(final PushHandler pushHandler) {
		if(mInboxData.getRegisterId() > 0) {
			final Collection<MessageStatus> messages = mInboxData.getNotUpdatedStatuses();
			if (messages.size() != 0) {
				HttpClientUtil.asyncPostJson(mContext, "https://push-api.example:10080/api/message/UpdateUnfinishedStatus", messages, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
						try {
							JSONObject jsonObject = new JSONObject(new String(responseBody));
							if(jsonObject.getInt("ReturnCode") == 0) {
								//* Update current message status to db.
								for (final MessageStatus message : messages) {
									final long messageId = message.getMessageId();
									// A date of zero or less marks a flag that was not part of
									// this row. For example, a row with read and received dates
									// but zeros elsewhere gets read and received set to
									// SERVER_YES, leaving its title-read, link-out and deleted
									// flags as they were.
									if (message.getReadDate() > 0) {
										mInboxData.updateReadStatus(messageId, Status.SERVER_YES);
									}
									if (message.getReadTitleDate() > 0) {
										mInboxData.updateReadTitleStatus(messageId, Status.SERVER_YES);
									}
									if (message.getReceivedDate() > 0) {
										mInboxData.updateReceivedStatus(messageId, Status.SERVER_YES);
									}
									if (message.getLinkedoutDate() > 0) {
										mInboxData.updateLinkedoutStatus(messageId, Status.SERVER_YES);
									}
									if (message.getDeletedDate() > 0) {
										mInboxData.updateDeletedStatus(messageId, Status.SERVER_YES);
									}
								}
								Logger.info(InboxApi.class, "更新所有狀態完成!");
								if (pushHandler != null) {
									pushHandler.onComplete(true, new String(responseBody));
								}
								return;
							}
							// A non-zero ReturnCode is logged at info level here, unlike the
							// shared-status variant, and the raw body is reported back as false.
							Logger.info(InboxApi.class, "更新所有狀態失敗!");
							if (pushHandler != null) {
								pushHandler.onComplete(false, new String(responseBody));
							}
						} 
						catch (JSONException e) {
							// The handler is told of the parse failure before the stack trace is
							// printed, the reverse of the shared-status variant; no row is changed
							// in either order.
							if (pushHandler != null) {
								pushHandler.onComplete(false, e.getMessage());
							}
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
						// HTTP failures leave every flag untouched and do not log, so the same
						// rows are offered again on the next bulk call if the store still reports
						// them.
						if (pushHandler != null) {
							pushHandler.onComplete(false, "{ statusCode: " + statusCode + "}");
						}
					}
				});
			}
		}
	}
}
