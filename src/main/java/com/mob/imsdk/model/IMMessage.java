/*
 * Models one chat message with its optional file attachment and its system-notice payload, as
 * plain serializable beans with no behavior. The SDK fills these objects when a message arrives
 * and when one is created for sending, and the tests read body, type, to, status and the nested
 * parts back. Attach and WarnData are static nested classes, so each can be built and serialized
 * apart from a message.
 */
package com.mob.imsdk.model;

import com.mob.tools.proguard.ClassKeeper;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 消息。type 1 提醒，2 单聊，3 群聊，5 系统通知；status 0 已发送，1 发送失败，2 发送中
 */
public class IMMessage implements ClassKeeper, Serializable {

	private String id;
	private String conversationId;
	private int type;
	/**
	 * For a received private message this holds the sender's app user id; for a group message
	 * (type 3), to holds the group id, as MessageTest checks.
	 */
	private String from;
	private String to;
	private String body;
	private long createTime;
	/**
	 * A send the server refuses still leaves the message stored locally with status 1, as
	 * MessageTest checks.
	 */
	private int status;
	/**
	 * Feeds the unread counts; marking an already read message again reports false in
	 * LocalStoreTest.
	 */
	private boolean read;
	private Attach attach;
	private WarnData warnData;
	/**
	 * Sender's profile delivered with a received message; the tests read its nickname from here.
	 */
	private IMUser fromUserInfo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Attach getAttach() {
		return attach;
	}

	public void setAttach(Attach attach) {
		this.attach = attach;
	}

	public WarnData getWarnData() {
		return warnData;
	}

	public void setWarnData(WarnData warnData) {
		this.warnData = warnData;
	}

	public IMUser getFromUserInfo() {
		return fromUserInfo;
	}

	public void setFromUserInfo(IMUser fromUserInfo) {
		this.fromUserInfo = fromUserInfo;
	}

	/**
	 * 附件。type 1 图片，2 语音，3 视频，5 文件；body 上传前是本地路径，上传后是URL
	 */
	public static class Attach implements ClassKeeper, Serializable {

		private int type;
		private String body;
		/**
		 * Kept apart from body, so the uploaded URL in body survives when the app records where it
		 * saved the file; updateIMMessageLocalPath fills this field.
		 */
		private String localPath;
		/**
		 * Set from the last argument of createAudioMessage: 3 reads back here in LocalStoreTest,
		 * and 7 goes out under the pushed attachment's tl key in MessageTest.
		 */
		private int duration;
		private long size;
		private String thumbnail;
		private String name;
		/**
		 * Turned on by markAudioAsPlayed, which finishes later, so LocalStoreTest polls the stored
		 * message until this reads true.
		 */
		private boolean play;

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public String getLocalPath() {
			return localPath;
		}

		public void setLocalPath(String localPath) {
			this.localPath = localPath;
		}

		public int getDuration() {
			return duration;
		}

		public void setDuration(int duration) {
			this.duration = duration;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public String getThumbnail() {
			return thumbnail;
		}

		public void setThumbnail(String thumbnail) {
			this.thumbnail = thumbnail;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isPlay() {
			return play;
		}

		public void setPlay(boolean play) {
			this.play = play;
		}

	}

	/**
	 * 系统通知数据，data 中的内容由 type 决定
	 */
	public static class WarnData implements ClassKeeper, Serializable {

		private int type;
		private long createTime;
		/**
		 * Its keys depend on type. After a group that includes the user is created, type 2 carries
		 * an IMGroup under "group"; after that group's notice changes, type 4 carries the text
		 * under "notice".
		 */
		private HashMap<String, Object> data;

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public long getCreateTime() {
			return createTime;
		}

		public void setCreateTime(long createTime) {
			this.createTime = createTime;
		}

		public HashMap<String, Object> getData() {
			return data;
		}

		public void setData(HashMap<String, Object> data) {
			this.data = data;
		}

	}

}
