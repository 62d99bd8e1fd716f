/*
 * Implements the chat manager: it builds outgoing text and attachment messages, sends them after
 * validation, and reads or changes locally stored conversations, reminders, messages and unread
 * counts. Sending runs on a worker thread. Text goes straight to IMService. Attachments are first
 * saved locally and uploaded, then sent with the uploaded URL in place of the local path.
 * Conversation, reminder and message-list reads run on ThreadManager and answer through
 * MobIMCallback. Delete, unread-count and mark-read calls run on the caller's thread and return
 * directly.
 */
package com.mob.imsdk.chat;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.commons.MOBIM;
import com.mob.commons.filesys.FileUploader;
import com.mob.imsdk.IChatManager;
import com.mob.imsdk.MobIMCallback;
import com.mob.imsdk.MobIMErrorCode;
import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.model.IMConversation;
import com.mob.imsdk.model.IMMessage;
import com.mob.imsdk.model.IMReminder;
import com.mob.imsdk.store.ImDataManager;
import com.mob.imsdk.thread.ThreadManager;
import com.mob.tools.utils.BitmapHelper;

import java.io.File;
import java.util.List;

public class ChatManagerImpl implements IChatManager {

	//region Message
	@Override
	public IMMessage createTextMessage(String toUser, String content, int chatType) {
		// Text messages carry the content in the body and have no attach; sendMessage uses the
		// missing attach to send them through IMService directly.
		IMMessage message = new IMMessage();
		message.setId(IMHelper.generateId());
		message.setTo(toUser);
		message.setType(chatType);
		message.setBody(content);
		message.setFrom(IMSDKImpl.getUserId());
		message.setFromUserInfo(IMSDKImpl.getCurrentIMUser());
		message.setCreateTime(System.currentTimeMillis());
		return message;
	}

	@Override
	public IMMessage createImageMessage(String toUser, String imagePath, int chatType) {
		// The create methods set attach types 1 for image, 2 for audio, 3 for video and 5 for
		// file. uploadAndSendAttachment picks its uploader by these values and treats anything
		// other than 1, 2 or 3 as a plain file.
		return createAttachMessage(1, toUser, imagePath, chatType);
	}

	@Override
	public IMMessage createAudioMessage(String toUser, String audioPath, int chatType, int duration) {
		IMMessage message = createAttachMessage(2, toUser, audioPath, chatType);
		// This duration is kept unless the upload later reports a positive one.
		message.getAttach().setDuration(duration);
		return message;
	}

	@Override
	public IMMessage createVideoMessage(String toUser, String videoPath, int chatType) {
		return createAttachMessage(3, toUser, videoPath, chatType);
	}

	@Override
	public IMMessage createFileMessage(String toUser, String filePath, int chatType) {
		return createAttachMessage(5, toUser, filePath, chatType);
	}

	private IMMessage createAttachMessage(int type, String toUser, String filePath, int chatType) {
		IMMessage message = new IMMessage();
		message.setId(IMHelper.generateId());
		message.setTo(toUser);
		message.setType(chatType);
		// The body and the local path both start as the file path. After a successful upload only
		// the body is replaced by the URL.
		IMMessage.Attach attach = new IMMessage.Attach();
		attach.setType(type);
		attach.setBody(filePath);
		attach.setLocalPath(filePath);
		message.setAttach(attach);
		message.setFrom(IMSDKImpl.getUserId());
		message.setFromUserInfo(IMSDKImpl.getCurrentIMUser());
		message.setCreateTime(System.currentTimeMillis());
		return message;
	}

	@Override
	public void sendMessage(final IMMessage message, final MobIMCallback<Void> callback) {
		// Every check below runs on the worker thread, so even a null message or a logged-out user
		// is reported through the callback rather than thrown to the caller.
		ThreadManager.submit(new Runnable() {
			@Override
			public void run() {
				if (null == message || TextUtils.isEmpty(message.getId())) {
					IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_ERROR_INFO, "error message");
					return;
				}

				// Only chat types 2 and 3 get past this point; any other value ends with
				// OPERATION_ERROR_INFO.
				if (message.getType() != 2 && message.getType() != 3) {
					IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_ERROR_INFO, "chatType not support");
					return;
				}

				ImLog.getInstance().d("sendText userId = " + IMSDKImpl.getUserId() + ", toId = " + message.getTo() + ", type = " + message.getType());

				// Login is checked after the message checks, so a malformed message reports
				// OPERATION_ERROR_INFO even when no user is logged in.
				if (TextUtils.isEmpty(IMSDKImpl.getUserId())) {
					IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_USER_NOT_LOGIN, "user not login");
					return;
				}

				if (message.getAttach() != null) {
					uploadAndSendAttachment(message, callback);
				} else {
					String originalBody = message.getBody();
					// The limit counts String characters: a 10000-character body is sent and a
					// 10001-character body is rejected. Attachment messages skip this check.
					if (originalBody != null && originalBody.length() > 10000) {
						IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_ERROR_INFO, "message body limit of 10000 bytes");
						return;
					}

					IMService.getInstance().sendMessage(message, callback);
				}
			}
		});
	}

	/**
	 * 上传处理并发送文件消息
	 * 主要流程：
	 * 1. 保存消息至数据库
	 * 2. 上传文件
	 * 3. 上传成功，替换原消息体，发送消息
	 * 4. 上传失败，不发送消息
	 */
	private void uploadAndSendAttachment(final IMMessage message, final MobIMCallback<Void> callback) {
		final IMMessage.Attach attach = message.getAttach();
		// At this point the attach body holds the local path, or an http URL when the message was
		// built from one.
		final String path = attach.getBody();
		if (TextUtils.isEmpty(path)) {
			IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_ERROR_INFO, "error attach message");
			return;
		}

		// 保存消息记录
		ImDataManager.saveMessageTo(message.getId(), message);

		// The message is saved before this upload thread starts, so its record exists while the
		// upload runs. The failure path below overwrites that record.
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				String url = null;
				try {
					// 如果是URL也没必要上传了
					if (path.startsWith("http")) {
						// A path beginning with "http" is sent as is, without an upload and
						// without the size or duration that local videos get.
						url = path;
					} else {
						MOBIM mobim = new MOBIM();
						if (attach.getType() == 1) {
							FileUploader.UploadedImage uploadedFile = FileUploader.uploadImage(mobim, path);
							if (uploadedFile != null) {
								url = uploadedFile.url;
							}
						} else if (attach.getType() == 3) {
							FileUploader.UploadedVideo uploadedFile = FileUploader.uploadVideo(mobim, path, false);
							if (uploadedFile != null) {
								// The size is read from the local file, so the file must still
								// exist after the upload.
								attach.setDuration(uploadedFile.durationUSec);
								attach.setSize(new File(path).length());
								url = uploadedFile.url;

								// 上传视频封面
								try {
									// The thumbnail is a 512x384 frame uploaded as an image. Any
									// failure here is only logged, and the video is still sent
									// without a thumbnail.
									String thumbPath = generateThumbnail(path, 512, 384, MediaStore.Images.Thumbnails.MINI_KIND);
									if (!TextUtils.isEmpty(thumbPath)) {
										FileUploader.UploadedImage uploadedImage = FileUploader.uploadImage(mobim, thumbPath);
										if (uploadedImage != null) {
											attach.setThumbnail(uploadedImage.url);
										}
									}
								} catch (Throwable t) {
									ImLog.getInstance().d(t);
								}
							}
						} else if (attach.getType() == 2) {
							FileUploader.UploadedAudio uploadedFile = FileUploader.uploadAudio(mobim, path, false);
							if (uploadedFile != null) {
								url = uploadedFile.url;

								// Audio duration is overwritten only when the upload reports a
								// positive value; otherwise the duration given to
								// createAudioMessage is kept.
								if(uploadedFile.durationUSec > 0) {
									attach.setDuration(uploadedFile.durationUSec);
								}
							}

						} else { // File Type
							FileUploader.UploadedFile uploadedFile = FileUploader.uploadFile(mobim, path, false);
							if (uploadedFile != null) {
								url = uploadedFile.url;
							}
						}
					}
					// An empty url means the upload returned null, and execution falls through to
					// the failure path.
					if (!TextUtils.isEmpty(url)) {
						// 解析出文件名称
						int indexUrl = path.lastIndexOf("/");
						// The name is the text after the last slash, so "/sdcard/DCIM/a.mp4" gives
						// "a.mp4". A path with no slash leaves the name unset.
						if (indexUrl > -1) {
							String name = path.substring(indexUrl + 1);
							attach.setName(name);
						}
						attach.setBody(url);
						message.setAttach(attach);
						IMService.getInstance().sendMessage(message, callback);
						// Returning here skips the failure handling; from this point IMService
						// reports to the callback.
						return;
					}
				} catch (Throwable t) {
					ImLog.getInstance().d(t);
				}

				// This is reached on a null upload result or any thrown error. Status 1 is written
				// over the record saved earlier, and the callback gets
				// OPERATION_UPLOAD_FILE_FAILED.
				message.setStatus(1);
				message.setAttach(attach);

				ImDataManager.saveMessageTo(message.getId(), message);
				IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_UPLOAD_FILE_FAILED, "upload file failed");
			}
		});
	}

	//endregion

	//region Conversation
	@Override
	public void getAllLocalConversations(final MobIMCallback<List<IMConversation>> callback) {
		// With a null callback the method returns before any database read.
		if (callback == null) {
			return;
		}

		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				// 从数据库读出会话数据
				final List<IMConversation> conversationList = ImDataManager.getConversations();

				// Each conversation is completed in place with its last message, disturb flag and
				// unread count. A null or empty list is passed to the callback unchanged.
				if (conversationList != null && conversationList.size() > 0) {
					ImLog.getInstance().d("chatManager getAllLocalConversations = " + IMProtocols.hashon.fromObject(conversationList));
					for (IMConversation conversation : conversationList) {
						fillConversation(conversation);
					}
				}

				// 通知回调
				IMHelper.notifySuccess(callback, conversationList);
			}
		});

	}

	@Override
	public void getConversationDisturb(final String id, final int type, final MobIMCallback<Boolean> callback) {
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				boolean result = ImDataManager.isDisturb(type, id);
				// 通知回调
				IMHelper.notifySuccess(callback, result);
			}
		});
	}

	@Override
	public void setConversationDisturb(final String id, final int type, final boolean shield, final MobIMCallback<Boolean> callback) {
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				// Whatever setDisturb returns is delivered as a success, so a false result does
				// not reach the callback as an error.
				boolean result = ImDataManager.setDisturb(type, id, shield);
				IMHelper.notifySuccess(callback, result);
			}
		});
	}

	//endregion

	//region Reminder

	@Override
	public void getReminderList(final MobIMCallback<List<IMReminder>> callback) {
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				// 从数据库读出提醒数据
				final List<IMReminder> reminders = ImDataManager.getReminders();

				if (reminders != null && reminders.size() > 0) {
					for (IMReminder reminder : reminders) {
						// Reminders are looked up as conversation type 1 for their disturb flag,
						// and each reminder's id gives its unread count.
						reminder.setDisturb(ImDataManager.isDisturb(1, reminder.getId()));
						reminder.setUnreadMsgCount(ImDataManager.getUnreadCountById(reminder.getId()));
					}
				}

				// 通知回调
				IMHelper.notifySuccess(callback, reminders);
			}
		});
	}
	//endregion

	//region AudioMessage

	/**
	 * 更新消息附件本地路径
	 */
	@Override
	public void updateIMMessageLocalPath(final String messageId, final String localPath, final MobIMCallback<Boolean> callback) {
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				boolean result = ImDataManager.setAttachLocalPath(messageId, localPath);
				IMHelper.notifySuccess(callback, result);
			}
		});
	}

	@Override
	public void markAudioAsPlayed(final String messageId) {
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				if (messageId == null) {
					return;
				}
				ImDataManager.markAttachPlayed(messageId);
			}
		});
	}
	//endregion

	//region Get/Delete Message
	@Override
	public void getMessageList(final String targetId, final int conversationType, final int fromIndex,
							   final int pageSize, final MobIMCallback<List<IMMessage>> callback) {
		if (callback == null) {
			return;
		}
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				// Paging here is by index; pageSize is passed before fromIndex to getMessages.
				final List<IMMessage> list = ImDataManager.getMessages(targetId, conversationType, pageSize, fromIndex);
				IMHelper.notifySuccess(callback, list);
			}
		});

	}

	@Override
	public void getMessageList(final String id, final int conversationType, final int count,
							   final long fromTime, final MobIMCallback<List<IMMessage>> callback) {
		if (callback == null) {
			return;
		}
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				// This overload differs from the one above only in asking getMessagesByTime for
				// count messages from fromTime.
				final List<IMMessage> list = ImDataManager.getMessagesByTime(id, conversationType, count, fromTime);
				IMHelper.notifySuccess(callback, list);
			}
		});

	}

	@Override
	public boolean delMessage(String messageId) {
		// Returns true only when deleteMessage reports more than zero, so an unknown id gives
		// false.
		return ImDataManager.deleteMessage(messageId) > 0;
	}

	@Override
	public boolean clearConversationMessage(String id, int chatType) {
		return ImDataManager.clearConversationMessages(id, chatType);
	}

	@Override
	public boolean delConversation(String conversationId, int chatType) {
		return ImDataManager.deleteConversation(conversationId, chatType);
	}
	//endregion

	//region Unread Message
	@Override
	public int getAllUnreadMessageCount(boolean ignoreReminder) {
		// ignoreReminder is passed straight through; this call and the ones below block the
		// caller's thread.
		return ImDataManager.getUnreadCount(ignoreReminder);
	}

	@Override
	public int getConversationUnreadMessageCount(String id, int chatType) {
		return ImDataManager.getConversationUnreadCount(id, chatType);
	}

	@Override
	public boolean markAllMessageAsRead() {
		return ImDataManager.markAllRead();
	}

	@Override
	public boolean markConversationAllMessageAsRead(String id, int chatType) {
		return ImDataManager.markConversationRead(id, chatType);
	}

	@Override
	public boolean markMessageAsRead(String messageId) {
		return ImDataManager.markMessageRead(messageId);
	}

	//endregion

	/**
	 * 填充会话，最后一条消息和未读数量
	 */
	private IMConversation fillConversation(IMConversation conversation) {
		if (conversation != null) {
			conversation.setLastMessage(ImDataManager.getLastMessage(conversation.getId()));
			conversation.setDisturb(ImDataManager.isDisturb(conversation));
			conversation.setUnreadMsgCount(ImDataManager.getUnreadCountById(conversation.getId()));
		}
		return conversation;
	}

	/**
	 * Returns the saved path of a width-by-height thumbnail, or null when any step throws.
	 */
	public static String generateThumbnail(String videoPath, int width, int height, int quality) {
		try {
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, quality);
			// OPTIONS_RECYCLE_INPUT recycles the full-size frame once the scaled copy exists, so
			// only the returned bitmap may be used afterwards.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			String path = BitmapHelper.saveBitmap(MobSDK.getContext(), bitmap);
			return path;
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		}
		return null;
	}
}
