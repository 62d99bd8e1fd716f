/*
 * Builds outgoing chat messages, sends them, and answers local queries about conversations,
 * reminders, messages and unread counts. Text and attachment messages are built the same way: each
 * gets an id from k.a(), a sender from ah and the current time. sendMessage validates a message
 * and then either hands text to ar.a() or goes through sendAttach, which uploads the file before
 * sending. Queries run as Runnables passed to b.b and report through k.a with the caller's
 * callback. The delete, clear, count and mark-as-read methods instead call e on the caller's
 * thread and return its result directly.
 */
package com.mob.imsdk.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.commons.MOBIM;
import com.mob.commons.filesys.FileUploader;
import com.mob.imsdk.IChatManager;
import com.mob.imsdk.MobIMCallback;
import com.mob.imsdk.a.e;
import com.mob.imsdk.b.b;
import com.mob.imsdk.biz.h;
import com.mob.imsdk.biz.i;
import com.mob.imsdk.model.IMConversation;
import com.mob.imsdk.model.IMMessage;
import com.mob.imsdk.model.IMReminder;
import com.mob.tools.utils.BitmapHelper;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ChatManager implements IChatManager {
    public ChatManager() {
    }

    /**
     * A text message carries its content in body and has no attach; sendMessage relies on the
     * missing attach to pick the text path instead of an upload.
     */
    public IMMessage createTextMessage(String id, String content, int type) {
        IMMessage msg = new IMMessage();
        msg.setId(k.a());
        msg.setTo(id);
        msg.setType(type);
        msg.setBody(content);
        msg.setFrom(ah.c());
        msg.setFromUserInfo(ah.a());
        msg.setCreateTime(System.currentTimeMillis());
        return msg;
    }

    /**
     * The attach type codes used in this class are 1 for image, 2 for audio, 3 for video and 5 for
     * file; sendAttach branches on the same codes, and any code other than 1, 2 or 3 goes through
     * the generic file upload.
     */
    public IMMessage createImageMessage(String id, String path, int type) {
        return this.createAttachMessage(1, id, path, type);
    }

    /**
     * The caller's duration is stored as given; sendAttach replaces it only if the audio upload
     * reports a positive durationUSec.
     */
    public IMMessage createAudioMessage(String id, String path, int duration, int type) {
        IMMessage msg = this.createAttachMessage(2, id, path, type);
        msg.getAttach().setDuration(duration);
        return msg;
    }

    public IMMessage createVideoMessage(String id, String path, int type) {
        return this.createAttachMessage(3, id, path, type);
    }

    public IMMessage createFileMessage(String id, String path, int type) {
        return this.createAttachMessage(5, id, path, type);
    }

    /**
     * Body and localPath both start as the device path; after a successful upload sendAttach
     * overwrites body with the remote URL, while localPath keeps the device path.
     */
    private IMMessage createAttachMessage(int attachType, String id, String path, int type) {
        IMMessage msg = new IMMessage();
        msg.setId(k.a());
        msg.setTo(id);
        msg.setType(type);
        IMMessage.Attach attach = new IMMessage.Attach();
        attach.setType(attachType);
        attach.setBody(path);
        attach.setLocalPath(path);
        msg.setAttach(attach);
        msg.setFrom(ah.c());
        msg.setFromUserInfo(ah.a());
        msg.setCreateTime(System.currentTimeMillis());
        return msg;
    }

    /**
     * Validation happens inside the Runnable passed to b.a, so every rejection, including a null
     * message, is reported through the callback and not thrown to the caller.
     */
    public void sendMessage(final IMMessage message, final MobIMCallback<Void> callback) {
        b.a(new Runnable() {
            public void run() {
                if(message != null && !TextUtils.isEmpty(message.getId())) {
                    // Only message types 2 and 3 are accepted, and any other type gets code -2; an
                    // empty ah.c() is treated as no logged-in user and gets -5.
                    if(message.getType() != 2 && message.getType() != 3) {
                        k.a(callback, -2, "chatType not support");
                    } else {
                        h.b().d("sendText userId = " + ah.c() + ", toId = " + message.getTo() + ", type = " + message.getType(), new Object[0]);
                        if(TextUtils.isEmpty(ah.c())) {
                            k.a(callback, -5, "user not login");
                            return;
                        }

                        if(message.getAttach() != null) {
                            ChatManager.this.sendAttach(message, callback);
                        } else {
                            // The limit compares String.length(), which counts chars, so a
                            // 10001-char body is rejected with -2 and a 10000-char body passes; a
                            // null body skips the check.
                            if(message.getBody() != null && message.getBody().length() > 10000) {
                                k.a(callback, -2, "message body limit of 10000 bytes");
                                return;
                            }

                            // Text goes straight to ar.a().a; attachment messages reach the same
                            // call only after sendAttach has put a URL in the body.
                            ar.a().a(message, callback);
                        }
                    }
                } else {
                    k.a(callback, -2, "error message");
                }

            }
        });
    }

    /**
     * An empty attach body fails at once with -2. Otherwise the message is first passed to e.a
     * under its id, and the upload then runs in a Runnable given to b.b.
     */
    private void sendAttach(final IMMessage message, final MobIMCallback<Void> callback) {
        final IMMessage.Attach attach = message.getAttach();
        final String body = attach.getBody();
        if(TextUtils.isEmpty(body)) {
            k.a(callback, -2, "error attach message");
        } else {
            e.a(message.getId(), message);
            b.b(new Runnable() {
                public void run() {
                    try {
                        String url;
                        // Any body starting with "http", which includes "https" URLs, is used as
                        // the URL and no FileUploader call is made.
                        if(body.startsWith("http")) {
                            url = body;
                        } else {
                            MOBIM mobim = new MOBIM();
                            url = null;
                            // If the matching FileUploader call returns null, url stays null and
                            // control falls through to the failure block at the end.
                            if(attach.getType() == 1) {
                                FileUploader.UploadedImage image = FileUploader.uploadImage(mobim, body);
                                if(image != null) {
                                    url = image.url;
                                }
                            } else {
                                if(attach.getType() == 3) {
                                    FileUploader.UploadedVideo video = FileUploader.uploadVideo(mobim, body, false);
                                    if(video != null) {
                                        // The video upload's duration replaces any earlier value,
                                        // and size is the local file's length in bytes.
                                        attach.setDuration(video.durationUSec);
                                        File file = new File(body);
                                        attach.setSize(file.length());
                                        url = video.url;

                                        try {
                                            // The thumbnail is a 512x384 frame taken from the
                                            // local video. A failure here is only logged and does
                                            // not fail the send, because url is already set.
                                            String thumbnail = ChatManager.getVideoThumbnail(body, 512, 384, 1);
                                            if(!TextUtils.isEmpty(thumbnail)) {
                                                FileUploader.UploadedImage thumbnailImage = FileUploader.uploadImage(mobim, thumbnail);
                                                if(thumbnailImage != null) {
                                                    attach.setThumbnail(thumbnailImage.url);
                                                }
                                            }
                                        } catch (Throwable t) {
                                            h.b().d(t);
                                        }
                                    }
                                } else {
                                    if(attach.getType() == 2) {
                                        FileUploader.UploadedAudio audio = FileUploader.uploadAudio(mobim, body, false);
                                        if(audio != null) {
                                            url = audio.url;
                                            if(audio.durationUSec > 0L) {
                                                attach.setDuration(audio.durationUSec);
                                            }
                                        }
                                    } else {
                                        FileUploader.UploadedFile uploadedFile = FileUploader.uploadFile(mobim, body, false);
                                        if(uploadedFile != null) {
                                            url = uploadedFile.url;
                                        }
                                    }
                                }
                            }
                        }

                        if(!TextUtils.isEmpty(url)) {
                            // The name is the text after the last '/', for example
                            // "/sdcard/a/clip.mp4" gives "clip.mp4"; a body with no slash leaves
                            // the name unset.
                            int lastSlash = body.lastIndexOf("/");
                            if(lastSlash > -1) {
                                String name = body.substring(lastSlash + 1);
                                attach.setName(name);
                            }

                            // Swapping body to the remote URL before ar.a().a means the sent
                            // message carries the URL, while localPath still points at the device
                            // file.
                            attach.setBody(url);
                            message.setAttach(attach);
                            ar.a().a(message, callback);
                            return;
                        }
                    } catch (Throwable t) {
                        h.b().d(t);
                    }

                    // Reached when no URL was obtained or when anything in the try block threw,
                    // including ar.a().a. The message gets status 1, is passed to e.a again, and
                    // the callback receives -4.
                    message.setStatus(1);
                    message.setAttach(attach);
                    e.a(message.getId(), message);
                    k.a(callback, -4, "upload file failed");
                }
            });
        }
    }

    /**
     * With a null callback nothing is scheduled. Each conversation from e.a() is filled in place
     * by convertConversation, and the same list is passed to k.a even when it is null or empty.
     */
    public void getAllLocalConversations(final MobIMCallback<List<IMConversation>> callback) {
        if(callback != null) {
            b.b(new Runnable() {
                public void run() {
                    List list = e.a();
                    if(list != null && list.size() > 0) {
                        // The list is serialized here only for the log text.
                        h.b().d("chatManager getAllLocalConversations = " + i.a_3.fromObject(list), new Object[0]);
                        Iterator iterator = list.iterator();

                        while(iterator.hasNext()) {
                            IMConversation conv = (IMConversation)iterator.next();
                            ChatManager.this.convertConversation(conv);
                        }
                    }

                    k.a(callback, list);
                }
            });
        }

    }

    public void getConversationDisturb(final String id, final int type, final MobIMCallback<Boolean> callback) {
        b.b(new Runnable() {
            public void run() {
                boolean disturb = e.a(type, id);
                k.a(callback, Boolean.valueOf(disturb));
            }
        });
    }

    public void setConversationDisturb(final String id, final int type, final boolean isDisturb, final MobIMCallback<Boolean> callback) {
        b.b(new Runnable() {
            public void run() {
                boolean success = e.a(type, id, isDisturb);
                k.a(callback, Boolean.valueOf(success));
            }
        });
    }

    public void getReminderList(final MobIMCallback<List<IMReminder>> callback) {
        b.b(new Runnable() {
            public void run() {
                List list = e.c();
                if(list != null && list.size() > 0) {
                    Iterator iterator = list.iterator();

                    while(iterator.hasNext()) {
                        IMReminder remind = (IMReminder)iterator.next();
                        // Each reminder is changed in place: its disturb flag comes from e.a with
                        // type 1 and its unread count from e.b by the reminder id.
                        remind.setDisturb(e.a(1, remind.getId()));
                        remind.setUnreadMsgCount(e.b(remind.getId()));
                    }
                }

                k.a(callback, list);
            }
        });
    }

    public void updateIMMessageLocalPath(final String messageId, final String localPath, final MobIMCallback<Boolean> callback) {
        b.b(new Runnable() {
            public void run() {
                k.a(callback, e.a(messageId, localPath));
            }
        });
    }

    /**
     * No callback is used; a null id still schedules the Runnable, which then does nothing.
     */
    public void markAudioAsPlayed(final String messageId) {
        b.b(new Runnable() {
            public void run() {
                if(messageId != null) {
                    e.m(messageId);
                }

            }
        });
    }

    /**
     * Position-based paging. A call such as getMessageList(id, 3, 20, 0, cb) picks this int
     * overload, while passing 0L picks the lastDate overload below.
     */
    public void getMessageList(final String chatId, final int chatType, final int count, final int position, final MobIMCallback<List<IMMessage>> callback) {
        if(callback != null) {
            b.b(new Runnable() {
                public void run() {
                    List list = e.a(chatId, chatType, count, position);
                    k.a(callback, list);
                }
            });
        }

    }

    /**
     * Paging by timestamp. As with the overload above, a null callback means no query is
     * scheduled.
     */
    public void getMessageList(final String chatId, final int chatType, final int count, final long lastDate, final MobIMCallback<List<IMMessage>> callback) {
        if(callback != null) {
            b.b(new Runnable() {
                public void run() {
                    List list = e.a(chatId, chatType, count, lastDate);
                    k.a(callback, list);
                }
            });
        }

    }

    /**
     * Returns true only when e.f returns a count above zero.
     */
    public boolean delMessage(final String messageId) {
        int success = e.f(messageId);
        return success > 0;
    }

    public boolean clearConversationMessage(final String chatId, final int chatType) {
        return e.d(chatId, chatType);
    }

    public boolean delConversation(final String chatId, final int chatType) {
        return e.a(chatId, chatType);
    }

    public int getAllUnreadMessageCount(final boolean isDisturb) {
        return e.a(isDisturb);
    }

    public int getConversationUnreadMessageCount(final String chatId, final int chatType) {
        return e.b(chatId, chatType);
    }

    public boolean markAllMessageAsRead() {
        return e.b();
    }

    public boolean markConversationAllMessageAsRead(final String chatId, final int chatType) {
        return e.c(chatId, chatType);
    }

    public boolean markMessageAsRead(final String messageId) {
        return e.g(messageId);
    }

    /**
     * Mutates the conversation in place, so the list held by getAllLocalConversations sees the new
     * last message, disturb flag and unread count; a null conversation is returned unchanged.
     */
    private IMConversation convertConversation(IMConversation conv) {
        if(conv != null) {
            conv.setLastMessage(e.a(conv.getId()));
            conv.setDisturb(e.c(conv));
            conv.setUnreadMsgCount(e.b(conv.getId()));
        }

        return conv;
    }

    /**
     * kind 1 and option 2 are the Android MINI_KIND and OPTIONS_RECYCLE_INPUT values. The frame is
     * cropped and scaled to width x height and saved through BitmapHelper.saveBitmap. Any
     * throwable, such as a null frame, is logged and null is returned, which sendAttach treats as
     * having no thumbnail.
     */
    public static String getVideoThumbnail(String mUri, int width, int height, int kind) {
        try {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mUri, kind);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, 2);
            Context context = MobSDK.getContext();
            return BitmapHelper.saveBitmap(context, bitmap);
        } catch (Throwable t) {
            h.b().d(t);
            return null;
        }
    }
}
