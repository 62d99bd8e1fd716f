/*
 * Keeps one long-lived TCP connection to the chat server and turns its traffic into stored
 * messages, send results and connection-status notices. start or isAlive calls connect, which runs
 * openSocket on a new thread under connectLock; openSocket loads a token and server address,
 * authenticates with a fresh random key, then blocks reading frames until the socket fails or stop
 * is called, and retries by calling itself. Frames and statuses are posted to one handler thread,
 * which parses messages, saves them through ImDataManager, broadcasts them to the listener, acks
 * them, and answers send callbacks kept in pendingCallbacks by message id. Alarms drive a
 * heartbeat ping and a periodic IP check, both of which can close the socket to force a reconnect.
 * The auth request, sends, acks and pings all go through writePacket, which frames each packet
 * with lengths, a CRC32 and an option code.
 */
package com.mob.imsdk.chat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.imsdk.MobIMCallback;
import com.mob.imsdk.MobIMErrorCode;
import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.biz.RequestCallback;
import com.mob.imsdk.biz.UserStore;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMMessage;
import com.mob.imsdk.model.IMReminder;
import com.mob.imsdk.model.IMUser;
import com.mob.imsdk.store.ImDataManager;
import com.mob.imsdk.thread.IntCodec;
import com.mob.tools.MobHandlerThread;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ResHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

/**
 * Used as a singleton through getInstance; the fields below are read and written by the connect
 * thread, the handler thread and API callers.
 */
public class IMService {

	/**
	 * Stays -1 until a network type is first recorded, and onNetworkChanged takes its first report
	 * as a baseline while it is -1. Otherwise it holds a getNetworkType code, where 0 means no
	 * usable network.
	 */
	private int networkType = -1;
	/**
	 * Last seen device IP, compared by checkIpChanged to detect a changed address.
	 */
	private String localIp = null;
	private IMReceiverDispatcher listener;
	private Handler handler;
	/**
	 * Starts true; start clears it and stop sets it. The read loop in openSocket runs only while
	 * it is false, and after a disconnect it decides between reporting logout and retrying.
	 */
	private boolean stopped = true;
	/**
	 * Held by the connect thread for a whole connection, because openSocket returns only after its
	 * read loop and retries end.
	 */
	private Lock connectLock = new ReentrantLock();
	private int port = 0;
	private String serverIp = null;
	/**
	 * Session token from loadToken, also sent as the ping body. Cleared in openSocket's finally
	 * block, which makes sendPing return until the next connect.
	 */
	private String token;
	private int heartbeatSeconds = 3 * 60;   //接收和发心跳包的时间间隔，默认是三分钟，单位为秒
	private int ipCheckSeconds = 3600;       //ip检查间隔，单位为秒
	private BroadcastReceiver pingReceiver;
	/**
	 * Incremented on each retry from openSocket and reset to 0 after a successful auth or after it
	 * gives up.
	 */
	private int socketFailCount = 0;         //socket连续失败次数，上限3次
	private static IMService instance;
	private Socket socket;
	/**
	 * Random key made per connection in openSocket, sent RSA-encrypted in the auth request and
	 * then used to encrypt outgoing and decrypt incoming packets.
	 */
	byte[] secretKey = null;
	/**
	 * Raised by sendPing for each written ping, lowered by readPacket for a ping reply with code
	 * 200, and reset to 0 by connect.
	 */
	private int pingCount = 0;              //已发送但尚未确认的ping次数

	// Written by the sending thread, read by the handler thread that takes the receipt.
	private Map<String, MobIMCallback<Void>> pendingCallbacks = Collections.synchronizedMap(new HashMap<String, MobIMCallback<Void>>());

	/**
	 * Creates the dedicated thread on which every posted status, frame and ping message is
	 * processed in order.
	 */
	private IMService() {
		MobHandlerThread thread = new MobHandlerThread();
		thread.start();
		handler = new Handler(thread.getLooper(), createMessageHandler());
	}

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls share one.
	 */
	public static synchronized IMService getInstance() {
		if (instance == null) {
			instance = new IMService();
		}
		return instance;
	}

	/**
	 * Dispatches on msg.what: 1001 carries a parsed frame with its option code in arg1, 1 means
	 * authenticated, 2 connecting, 3 a status from postStatusMessage with its code in arg1, and 4
	 * an alarm-driven ping. Any exception is logged so a bad frame does not end the handler
	 * thread.
	 */
	private Handler.Callback createMessageHandler() {
		return new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				try {
					ImLog.getInstance().d("imService message msg.what = " + msg.what + ", arg1 = " +
							msg.arg1 + ", obj = " + msg.obj);
					if (msg.what == 1001) {
						int option = msg.arg1;
						if (option == 39281) {    //发送消息的回执
							HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
							if (map == null) {
								return false;
							}
							HashMap<String, Object> ms = (HashMap<String, Object>) map.get("ms");
							if (ms == null) {
								return false;
							}
							// Receipts for types other than 2 and 3 are dropped without touching
							// pendingCallbacks.
							int type = (Integer) ResHelper.forceCast(ms.get("tp"), 0);
							if (type == 2 || type == 3) {
								String from = (String) ms.get("f");
								ImLog.getInstance().d("imService message receipt from = " + from + ", muid = " + IMSDKImpl.getMuid());
								// A receipt whose sender f is not this muid returns here, before
								// any pending callback is removed.
								if (from == null || !from.equals(IMSDKImpl.getMuid())) {
									return false;
								}
								final String nid = (String) ms.get("nid");
								HashMap<String, Object> rs = (HashMap<String, Object>) ms.get("rs");
								// remove returns null when no send with this nid is waiting;
								// removing first means each callback is answered at most once.
								MobIMCallback<Void> pendingCallback = pendingCallbacks.remove(nid);
								// An rs block means the server refused the message: it is marked
								// failed and its code cd and text bd go to the callback.
								if (rs != null) {
									int cd = (Integer) ResHelper.forceCast(rs.get("cd"), 0);
									String bd = (String) rs.get("bd");
									ImDataManager.markMessageFailed(nid);
									IMHelper.notifyError(pendingCallback, cd, bd);
								} else {
									long ct = (Long) ResHelper.forceCast(ms.get("ct"), 0L);
									String id = String.valueOf(ms.get("id"));
									String cid = (String) ms.get("cid");
									// The locally saved copy supplies recipient and sender;
									// without a stored message that has a recipient, the receipt
									// is dropped.
									final IMMessage message = ImDataManager.getMessageDetail(nid);
									if (message == null || TextUtils.isEmpty(message.getTo())) {
										return false;
									}
									// The server's id, creation time and conversation id are
									// stored with status 0 under the original nid through
									// saveMessageWithFlag.
									IMMessage submitMessage = new IMMessage();
									submitMessage.setType(type);
									submitMessage.setCreateTime(ct);
									submitMessage.setId(id);
									submitMessage.setConversationId(cid);
									submitMessage.setStatus(0);
									submitMessage.setTo(message.getTo());
									if (!TextUtils.isEmpty(message.getFrom())) {
										submitMessage.setFrom(message.getFrom());
									}
									// Falls back to the logged-in user id when the stored copy had
									// no sender.
									if (TextUtils.isEmpty(submitMessage.getFrom())) {
										submitMessage.setFrom(IMSDKImpl.getUserId());
									}
									HashMap<String, Object> u = (HashMap<String, Object>) ms.get("u");
									if (u != null) {
										IMHelper.toIMUserFromMap(u);
									}
									ImDataManager.saveMessageWithFlag(nid, submitMessage, true);
									IMHelper.notifySuccess(pendingCallback, null);
								}
							}
						} else if (option == 39282) {    //收到单条消息
							HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
							if (map == null) {
								return false;
							}
							HashMap<String, Object> ms = (HashMap<String, Object>) map.get("ms");
							if (ms == null) {
								return false;
							}
							// parseMessage returns null for unsupported types or a type 2 message
							// not addressed to this muid, and nothing is dispatched then.
							IMMessage message = parseMessage(ms);
							if (message != null) {
								ArrayList<IMMessage> lists = new ArrayList<IMMessage>();
								lists.add(message);
								dispatchMessages(lists);
							}
						} else if (option == 39285 || option == 39284) {    //收到消息列表
							HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
							if (map == null || map.size() <= 0) {
								return false;
							}
							// Each list entry wraps its message under ms; entries that
							// parseMessage rejects are skipped and the rest are dispatched
							// together.
							List<HashMap<String, Object>> fakelist =
									(List<HashMap<String, Object>>) map.get("fakelist");
							if (fakelist == null || fakelist.size() <= 0) {
								return false;
							}
							ArrayList<IMMessage> lists = new ArrayList<IMMessage>();
							for (HashMap<String, Object> fake : fakelist) {
								HashMap<String, Object> ms = (HashMap<String, Object>) fake.get("ms");
								IMMessage message = parseMessage(ms);
								if (message != null) {
									lists.add(message);
								}
							}
							dispatchMessages(lists);
						}
					} else if (msg.what == 1) {
						// Authenticated: arms the ping and IP-check alarms before reporting status
						// 1.
						registerPingReceiver();
						notifyConnectStatus(1, 0, null);
					} else if (msg.what == 3) {
						// Every status posted through postStatusMessage unregisters the alarm
						// receiver; it reaches the listener as status 3 with the posted code as
						// reason, so postStatusMessage(2, ...) arrives as status 3, reason 2.
						unregisterPingReceiver();
						notifyConnectStatus(3, msg.arg1, (String) msg.obj);
					} else if (msg.what == 2) {
						// Connecting notice sent by openSocket before an attempt or a paused
						// retry.
						notifyConnectStatus(2, 0, (String) msg.obj);
					} else if (msg.what == 4) {    //ping
						sendPing();
					}
				} catch (Throwable t) {
					ImLog.getInstance().d(t);
				}
				return false;
			}
		};
	}

	/**
	 * Turns one server message map into an IMMessage, or null for an empty map, a type other than
	 * 1, 2, 3 or 5, or a type 2 message whose recipient t is not this muid. Some branches call
	 * IMProtocols.fetchGroup and parse the result right here on the handler thread.
	 */
	private IMMessage parseMessage(HashMap<String, Object> ms) {
		if (ms == null || ms.isEmpty()) {
			return null;
		}
		int type = (Integer) ResHelper.forceCast(ms.get("tp"), 0);
		if (type != 2 && type != 3 && type != 1 && type != 5) {
			return null;
		}
		String to = (String) ms.get("t");
		if (type == 2) {
			if (TextUtils.isEmpty(to) || !to.equals(IMSDKImpl.getMuid())) {
				return null;
			}
		}
		// Fields common to all types are copied first; type-specific data follows.
		long ct = (Long) ResHelper.forceCast(ms.get("ct"), 0L);
		String id = String.valueOf(ms.get("id"));
		String cid = (String) ms.get("cid");
		String bd = (String) ms.get("bd");
		final IMMessage message = new IMMessage();
		message.setCreateTime(ct);
		message.setType(type);
		message.setId(id);
		message.setConversationId(cid);
		message.setBody(bd);
		message.setTo(to);
		if (type == 5) {    //系统通知
			// Warn data is attached only when rs has code 200; otherwise the type 5 message has
			// none and dispatchMessagesWithRetry does not save it.
			HashMap<String, Object> rs = (HashMap<String, Object>) ms.get("rs");
			int warnType = (Integer) ResHelper.forceCast(rs.get("tp"), 0);
			long warnCreateTime = (Long) ResHelper.forceCast(rs.get("ct"), 0L);
			int code = (Integer) ResHelper.forceCast(rs.get("cd"), 0);
			String warnId = String.valueOf(rs.get("id"));
			if (code == 200) {
				IMMessage.WarnData warnData = new IMMessage.WarnData();
				warnData.setType(warnType);
				warnData.setCreateTime(warnCreateTime);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("id", warnId);
				// Each warn type adds its own keys to data beside id; for example type 5 stores
				// oldOwner and newOwner users and type 8 stores inviter and an optional users
				// list, while unlisted types keep only id.
				if (warnType == 2) {
					try {
						// Group details from the server are stored under group with the member
						// list cleared; a fetch or parse failure leaves group out of data.
						HashMap<String, Object> group = (HashMap<String, Object>) IMProtocols.fetchGroup(warnId, 3);
						IMGroup defGroup = GroupManagerImpl.parseGroup(group);
						defGroup.setMemberList(null);
						data.put("group", defGroup);
					} catch (Throwable t) {
						ImLog.getInstance().d(t);
					}
				} else if (warnType == 3) {
					Object name = rs.get("name");
					IMUser owner = IMHelper.toIMUserFromMap((HashMap<String, Object>) rs.get("owner"));
					data.put("name", name);
					data.put("user", owner);
				} else if (warnType == 4) {
					Object notice = rs.get("notice");
					IMUser owner = IMHelper.toIMUserFromMap((HashMap<String, Object>) rs.get("owner"));
					data.put("notice", notice);
					data.put("user", owner);
				} else if (warnType == 5) {
					IMUser oldOwner = IMHelper.toIMUserFromMap((HashMap<String, Object>) rs.get("oldOwner"));
					IMUser newOwner = IMHelper.toIMUserFromMap((HashMap<String, Object>) rs.get("newOwner"));
					data.put("oldOwner", oldOwner);
					data.put("newOwner", newOwner);
				} else if (warnType == 6) {
					IMUser user = IMHelper.toIMUserFromMap((HashMap<String, Object>) rs.get("owner"));
					Object name = rs.get("name");
					data.put("name", name);
					data.put("owner", user);
				} else if (warnType == 7) {
					IMUser user = IMHelper.toIMUserFromMap((HashMap<String, Object>) rs.get("user"));
					data.put("user", user);
				} else if (warnType == 8) {
					try {
						HashMap<String, Object> group = (HashMap<String, Object>) IMProtocols.fetchGroup(warnId, 3);
						// Refreshes the group through parseGroup; the result is not put into data.
						GroupManagerImpl.parseGroup(group);
					} catch (Throwable t) {
						ImLog.getInstance().d(t);
					}
					IMUser user = IMHelper.toIMUserFromMap((HashMap<String, Object>) rs.get("invite"));
					data.put("inviter", user);
					ArrayList<HashMap<String, Object>> um =
							(ArrayList<HashMap<String, Object>>) rs.get("users");
					if (um != null && um.size() > 0) {
						ArrayList<IMUser> users = new ArrayList<IMUser>();
						for (HashMap<String, Object> u : um) {
							IMUser rsUser = IMHelper.toIMUserFromMap(u);
							users.add(rsUser);
						}
						data.put("users", users);
					}
				} else if (warnType == 9) {
					IMUser user = IMHelper.toIMUserFromMap((HashMap<String, Object>) rs.get("user"));
					data.put("user", user);
				} else if (warnType == 10) {
					IMUser owner = IMHelper.toIMUserFromMap((HashMap<String, Object>) rs.get("owner"));
					data.put("owner", owner);
					ArrayList<HashMap<String, Object>> um =
							(ArrayList<HashMap<String, Object>>) rs.get("users");
					if (um != null && um.size() > 0) {
						ArrayList<IMUser> users = new ArrayList<IMUser>();
						for (HashMap<String, Object> u : um) {
							IMUser rsUser = IMHelper.toIMUserFromMap(u);
							users.add(rsUser);
						}
						data.put("users", users);
					}
				} else if (warnType == 11) {
					// Removes the group locally before the notice is delivered.
					ImDataManager.removeGroup(warnId, false);
					IMUser user = IMHelper.toIMUserFromMap((HashMap<String, Object>) rs.get("owner"));
					data.put("owner", user);
					Object name = rs.get("name");
					data.put("name", name);
				}
				warnData.setData(data);
				message.setWarnData(warnData);
			}
		} else if (type == 1) {    //提醒
			// A reminder whose id differs from cid moves the message into the reminder's
			// conversation.
			HashMap<String, Object> re = (HashMap<String, Object>) ms.get("re");
			if (re != null) {
				IMReminder imReminder = IMHelper.toIMReminder(re);
				if (imReminder != null && !TextUtils.isEmpty(imReminder.getId()) &&
						!imReminder.getId().equals(cid)) {
					message.setConversationId(imReminder.getId());
				}
			}
		} else {
			// 本地没有该群时先从服务器拉取
			if (type == 3 && ImDataManager.getGroup(cid) == null) {
				try {
					HashMap<String, Object> group = (HashMap<String, Object>) IMProtocols.fetchGroup(cid, 3);
					GroupManagerImpl.parseGroup(group);
				} catch (Throwable t) {
					ImLog.getInstance().d(t);
				}
			}
			// Chat messages take the sender id f and, when present, the sender map u; when u is
			// absent, dispatchMessagesWithRetry looks the sender up.
			String from = (String) ms.get("f");
			HashMap<String, Object> u = (HashMap<String, Object>) ms.get("u");
			IMUser user = null;
			if (u != null) {
				user = IMHelper.toIMUserFromMap(u);
			}
			message.setFrom(from);
			if (user != null) {
				message.setFromUserInfo(user);
			}

			// Attachment types 1 to 5 are copied, with duration and size set only when positive;
			// any other attachment type leaves the message without one.
			HashMap<String, Object> ac = (HashMap<String, Object>) ms.get("ac");
			if (ac != null) {
				int acType = (Integer) ResHelper.forceCast(ac.get("tp"), 0);
				if (acType == 1 ||
						acType == 3 ||
						acType == 2 ||
						acType == 4 ||
						acType == 5) {
					IMMessage.Attach attach = new IMMessage.Attach();
					attach.setBody((String) ac.get("bd"));
					attach.setType(acType);
					int tl = (Integer) ResHelper.forceCast(ac.get("tl"), 0);
					if (tl > 0) {
						attach.setDuration(tl);
					}
					attach.setThumbnail((String) ac.get("pc"));
					attach.setName((String) ac.get("fn"));
					long se = (Long) ResHelper.forceCast(ac.get("se"), 0L);
					if (se > 0) {
						attach.setSize(se);
					}
					message.setAttach(attach);
				}
			}
		}
		return message;
	}

	/**
	 * Forwards the status to the listener through IMHelper; listener stays null until
	 * setInnerReceiver is called.
	 */
	private void notifyConnectStatus(int status, int reason, String json) {
		ImLog.getInstance().d("connectStatusChanged reason = " + reason + ", json = " + json + ", status = " +
				status + ", innerReceiver = " + listener);
		IMHelper.sendConnectStatus(listener, status, reason, json);
	}

	/**
	 * Entry point from the handler, allowing one retry pass for messages whose sender cannot be
	 * resolved.
	 */
	private void dispatchMessages(ArrayList<IMMessage> msgList) {
		dispatchMessagesWithRetry(msgList, true);
	}

	/**
	 * Resolves each message's sender, saves it, broadcasts the accepted ones and acks them.
	 * Messages whose sender is not found are collected and, when doError is true, passed to one
	 * more call with doError false; any still unresolved there are dropped with no save, broadcast
	 * or ack.
	 */
	private void dispatchMessagesWithRetry(ArrayList<IMMessage> msgList, boolean doError) {
		if (msgList == null || msgList.isEmpty()) {
			return;
		}
		ArrayList<IMMessage> messages = new ArrayList<IMMessage>();
		ArrayList<IMMessage> errorMsgList = new ArrayList<IMMessage>();
		List<String> msgIds = new ArrayList<String>();
		for (final IMMessage message : msgList) {
			IMUser user = message.getFromUserInfo();
			// flag is cleared only for a type 5 message without warn data, whose save is then
			// skipped.
			boolean flag = true;
			// Type 5 and type 1 messages skip sender resolution; types 2 and 3 need a sender with
			// an id.
			if (message.getType() == 5) {
				flag = message.getWarnData() != null;
			} else if (message.getType() != 1) {
				// A type 2 message arrived addressed to this muid, and its recipient is replaced
				// by the local user id.
				if (message.getType() == 2) {
					message.setTo(IMSDKImpl.getUserId());
				}
				if (user != null) {
					message.setFrom(user.getId());
				} else {
					// Group messages look the sender up within the group named by getTo; others by
					// sender id alone.
					if (message.getType() == 3) {
						user = IMHelper.findIMUserInGroup(message.getFrom(), message.getTo());
					} else {
						user = IMHelper.findIMUser(message.getFrom());
					}
					if (user == null || TextUtils.isEmpty(user.getId())) {
						errorMsgList.add(message);
						continue;
					}
					ImLog.getInstance().d("imService received msg from user = " + IMProtocols.hashon.fromObject(user));
					message.setFrom(user.getId());
					message.setFromUserInfo(user);
				}
			}
			// Only messages that reach this point are acked.
			msgIds.add(message.getId());
			message.setStatus(0);
			if (flag) {
				ImDataManager.saveMessage(message);
			}
			messages.add(message);
		}

		// Without a listener nothing is broadcast and no ack is sent, though the messages are
		// already saved.
		if (listener != null && !messages.isEmpty()) {
			Intent intent = new Intent("com.mob.im.intent.MESSAGE_RECEIVED");
			intent.putExtra("msg", messages);
			listener.dispatchBroadcast(MobSDK.getContext(), intent);
			sendAck(msgIds);
		}

		ImLog.getInstance().d("imService errorMsgList = " + errorMsgList.toString() + ", doError = " + doError);
		if (doError && errorMsgList.size() > 0) {
            dispatchMessagesWithRetry(errorMsgList, false);
		}
	}

	public void setInnerReceiver(IMReceiverDispatcher listener) {
		this.listener = listener;
	}

	/**
	 * Closing the socket makes the blocked read in openSocket fail; that thread then sees stopped
	 * and posts status 6 instead of retrying.
	 */
	public void stop() {
		stopped = true;
		if (socket != null) {
			try {
				socket.close();
			} catch (Throwable t) {
				ImLog.getInstance().d(t);
			}
			socket = null;
		}
	}

	/**
	 * Clears stopped before connect so that openSocket's read loop will run.
	 */
	public void start() {
		stopped = false;
		connect();
	}

	/**
	 * Reports true while stopped, without connecting; when running, a missing or closed socket
	 * starts connect and returns false. connect works on another thread, so only a later call can
	 * see the new socket.
	 */
	public boolean isAlive() {
		boolean alive = true;
		if (!stopped) {
			alive = socket != null && !socket.isClosed();
		}
		ImLog.getInstance().d("imService checkIMServiceAlived result = " + alive +
				", isStopped = " + stopped);
		if (!alive) {
			connect();
		}
		return alive;
	}

	/**
	 * Forces a new connection when running and logged in: an open socket is closed so the reader
	 * thread's read fails and openSocket retries at once, while with no open socket connect is
	 * called directly.
	 */
	private void reconnectOnIpChange() {
		if (stopped) {
			return;
		}
		if (TextUtils.isEmpty(IMSDKImpl.getUserId())) {
			return;
		}
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (Throwable t) {
				ImLog.getInstance().d(t);
			}
			socket = null;
		} else {
			socket = null;
			connect();
		}
	}

	private void connect() {
        // ping次数清零
        pingCount = 0;
		networkType = getNetworkType();
		// getNetworkType returns 0 for any type string it does not list, so those networks are
		// treated as disabled as well.
		if (networkType == 0) {
			ImLog.getInstance().d("imService network disable");
			// Reported as status 3 with reason 1 through the handler, and no thread is started.
			postStatusMessage(1, "{\"network disable\"");
			return;
		}

		// The work runs on its own thread because openSocket blocks for the whole connection,
		// including its retries.
		Thread thread = new Thread() {

			public void run() {
				try {
					// A connect while a session holds the lock waits here; after 120 seconds this
					// thread gives up without posting a status.
					if (connectLock.tryLock(120L, TimeUnit.SECONDS)) {
						try {
							openSocket(false, true);
						} finally {
							connectLock.unlock();
						}
					}
				} catch (Throwable t) {
					ImLog.getInstance().d(t);
				}
			}

		};
		thread.start();
	}

	/**
	 * Posts what 3 with the status code in arg1 and optional JSON text; the handler unregisters
	 * the alarm receiver and reports it.
	 */
	private void postStatusMessage(int status, String json) {
		Message msg = new Message();
		msg.what = 3;
		msg.arg1 = status;
		if (!TextUtils.isEmpty(json)) {
			msg.obj = json;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Runs one connection from token to disconnect on the calling thread, then may retry by
	 * calling itself. forceUpdateToken asks loadToken for a new token; immediatelyReconnect true
	 * on entry sends the connecting notice at once, and true at the end makes the retry skip the
	 * notice and the 2 second pause.
	 */
	private void openSocket(boolean forceUpdateToken, boolean immediatelyReconnect) {
		ImLog.getInstance().d("imService newTcpSocket forceUpdateToken = " + forceUpdateToken +
				", thread = " + Thread.currentThread().getId() + ", immediately = " + immediatelyReconnect);
		if (immediatelyReconnect) {
			handler.sendEmptyMessage(2);
		}
		networkType = getNetworkType();
		if (networkType == 0) {
			ImLog.getInstance().d("imService network disable");
			postStatusMessage(1, "{\"network disable\"");
			return;
		}

		// With no user there is no attempt and no retry; the listener gets status 3, reason 2.
		String userId = IMSDKImpl.getUserId();
		if (TextUtils.isEmpty(userId)) {
			ImLog.getInstance().d("imService user not login");
			postStatusMessage(2, "{\"user not login\"}");
			return;
		}
		// Token, server address and port come from loadToken; each failure up to the socket
		// returns without retry.
		HashMap<String, Object> addr = IMProtocols.loadToken(forceUpdateToken);
		if (addr == null) {
			ImLog.getInstance().d("imService auth 1 failed");
			postStatusMessage(3, "{\"auth 1 failed\"}");
			return;
		}
		// A positive server heartbeat replaces the interval used by schedulePing.
		int heartbeat = IMProtocols.getHeartbeat();
		if (heartbeat > 0) {
			heartbeatSeconds = heartbeat;
		}
		token = (String) addr.get("token");
		serverIp = (String) addr.get("addr");
		port = (Integer) ResHelper.forceCast(addr.get("port"), 0);
		ImLog.getInstance().d("imService serverIp = " + serverIp + ", port = " + port +
				", muid = " + IMSDKImpl.getMuid() +
				", heartbeat = " + heartbeat);
		// An incomplete address clears the cached token so a later attempt loads a new one.
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(serverIp) || port == 0) {
            IMProtocols.clearToken();
			ImLog.getInstance().d("imService auth 2 failed");
			postStatusMessage(3, "{\"auth 2 failed\"}");
			return;
		}
		secretKey = IMProtocols.createRandomKey();
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		socket = new Socket();
		try {
			if (!socket.getKeepAlive()) {
				socket.setKeepAlive(true);
			}
			if (!socket.getOOBInline()) {
				socket.setOOBInline(true);
			}
			if (!socket.getTcpNoDelay()) {
				socket.setTcpNoDelay(true);
			}
			if (!socket.getReuseAddress()) {
				socket.setReuseAddress(true);
			}
			InetSocketAddress serverAddr = new InetSocketAddress(serverIp, port);
			// A failed connect marks the retry as immediate before the outer catch takes it.
			try {
				socket.connect(serverAddr);
			} catch (Throwable t) {
				immediatelyReconnect = true;
				throw t;
			}
			// The auth reply must arrive within 60 seconds; after success the timeout is set to 0,
			// so reads wait indefinitely and liveness rests on the ping alarms.
			socket.setSoTimeout(60 * 1000);
			socket.setKeepAlive(true);
			// The auth request is written unencrypted and carries the new key RSA-encrypted, plus
			// the last message time ct when one is stored.
			HashMap<String, Object> authParams = new HashMap<String, Object>();
			authParams.put("appkey", MobSDK.getAppkey());
			authParams.put("plat", 1);
			authParams.put("duid", IMProtocols.getDeviceUid());
			authParams.put("muid", IMSDKImpl.getMuid());
			authParams.put("token", token);
			authParams.put("secretKey", IMProtocols.rsaEncrypt(secretKey));
			long lastMsgTime = UserStore.getLastMsgTime();
			if (lastMsgTime > 0) {
				authParams.put("ct", lastMsgTime);
			}
			String authRequest = buildRequest("gt", "conn.auth", null, null, null,
					null, null, null, authParams);
			if (writePacket(39248, secretKey, authRequest, false, false)) {
				inputStream = socket.getInputStream();
				dataInputStream = new DataInputStream(inputStream);
				// Each frame starts with four ints read as total length, CRC32 of the content,
				// body length and option code, followed by bodyLen body bytes.
				int total = dataInputStream.readInt();
				int contentId = dataInputStream.readInt();
				int bodyLen = dataInputStream.readInt();
				int option = dataInputStream.readInt();

				byte[] bodyAll = readBody(dataInputStream, bodyLen);

				ImLog.getInstance().d("imService total = " + total + ", contentId = " + contentId +
						", bodyLen = " + bodyLen + ", option = " + option);

				HashMap<String, Object> map = null;
				// With 39249 expected, readPacket returns a map only for a frame with that option;
				// for any other the null map makes the next line throw into the outer catch, which
				// leads to a retry.
				map = readPacket(total, contentId, bodyLen, option, bodyAll, 39249);
				HashMap<String, Object> sv = (HashMap<String, Object>) map.get("sv");
				HashMap<String, Object> rs = (HashMap<String, Object>) sv.get("rs");
				int cd = (Integer) rs.get("cd");
				// Code 200: the handler arms the alarms and reports status 1, and the fail counter
				// resets.
				if (cd == 200) {
					handler.sendEmptyMessage(1);
					socket.setSoTimeout(0);
					ImLog.getInstance().d("imService receive ing isStopped = " + stopped);
					socketFailCount = 0;
					// Reads frames until stop, a read error or a break; message frames are handed
					// to the handler thread, which processes them in arrival order.
					while (!stopped) {
						try {
							inputStream = socket.getInputStream();
							dataInputStream = new DataInputStream(inputStream);
							total = dataInputStream.readInt();
							contentId = dataInputStream.readInt();
							bodyLen = dataInputStream.readInt();
							option = dataInputStream.readInt();
							bodyAll = readBody(dataInputStream, bodyLen);
							// These frames are decrypted and verified by readPacket and passed on
							// only when it returns a map.
							if (option == 39281 ||
									option == 39282 ||
									option == 39285 ||
									option == 39284) {
								map = readPacket(total, contentId, bodyLen, option, bodyAll, option);
								ImLog.getInstance().d("imService msg received handler1 = " + handler + ", map = " + map);
								if (map != null) {
									Message msg = new Message();
									msg.arg1 = option;
									msg.what = 1001;
									msg.obj = map;
									boolean result = handler.sendMessage(msg);
									ImLog.getInstance().d("imService msg received handler send result = "
											+ result);
								}
							} else if (option == 39253) {
								map = readPacket(total, contentId, bodyLen, option, bodyAll, option);
								HashMap<String, Object> sv2 = (HashMap<String, Object>) map.get("sv");
								int type = (Integer) ResHelper.forceCast(sv2.get("tp"), -1);
								if (type == 3) {
									HashMap<String, Object> rs2 = (HashMap<String, Object>) sv2.get("rs");
									int tp = (Integer) ResHelper.forceCast(rs2.get("tp"), -1);
									// 账号在其他设备登录
									if (tp == 1) {
										int plat = (Integer) ResHelper.forceCast(rs2.get("plat"), 0);
										long createAt = (Long) ResHelper.forceCast(rs2.get("createAt"), 0L);
										HashMap<String, Object> lastLoginMap = new HashMap<String, Object>();
										lastLoginMap.put("lastLoginDevice", plat);
										lastLoginMap.put("lastLoginTime", createAt);
										ImLog.getInstance().d("imService im login in other device");
										postStatusMessage(5,
												IMProtocols.hashon.fromHashMap(lastLoginMap));
										return;
									}
								}
							} else if (option == 39312) {
								map = readPacket(total, contentId, bodyLen, option, bodyAll, 39312);
								if (map != null) {
									int code = (Integer) ResHelper.forceCast(map.get("cd"), 0);
									if (code == 4110006) {
										forceUpdateToken = true;
										break;
									}
								}
							} else {
								readPacket(total, contentId, bodyLen, option, bodyAll, -1);
							}
						} catch (Throwable t) {
							ImLog.getInstance().d(t);
							immediatelyReconnect = true;
							break;
						}
					}
				} else if (cd == 4110006 ||
						cd == 4110004 ||
						cd == 4110008 ||
						cd == 5110206 ||
						cd == 5110204 ||
						cd == 5110205 ||
						cd == 5110223) {
					// 这些错误码需要刷新token后重连
					openSocket(true, true);
					// That call runs before this one's finally block and leaves socketFailCount
					// unchanged.
					return;
				} else {
					// Any other auth code is posted as the status and ends without retry.
					ImLog.getInstance().d("imService socket connect failed");
					postStatusMessage(cd, "{\"socket connect failed\"}");
					return;
				}
			} else {
				// A false return from writePacket becomes an immediate retry through the catch
				// below.
				immediatelyReconnect = true;
				throw new Throwable("send data error");
			}
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		} finally {
			// Runs on every exit from the try, including the returns above, clearing the socket
			// field and token before any status or retry.
			try {
				if (null != dataInputStream) {
					dataInputStream.close();
				}
				if (null != inputStream) {
					inputStream.close();
				}
			} catch (Throwable t) {
				ImLog.getInstance().d(t);
			}
			try {
				socket.close();
			} catch (Throwable t) {
				ImLog.getInstance().d(t);
			}
			socket = null;
			token = null;
		}

		ImLog.getInstance().d("imService disconnect forceUpdateToken = " + forceUpdateToken +
				", isStopped = " + stopped + ", immediatelyReconnect = " + immediatelyReconnect);
		// After a stop the disconnect is reported as status 6 and no retry follows.
		if (stopped) {
			ImLog.getInstance().d("imService user logout");
			postStatusMessage(6, "{\"user logout\"}");
			return;
		}
		// Traced from 0: failures seen at counts 0, 1, 2 and 3 each retry, and the next failure
		// sees 4, resets the counter and posts status 4 without retrying.
		if (socketFailCount > 3) {
			socketFailCount = 0;
			ImLog.getInstance().d("imService socket exception");
			postStatusMessage(4, "{\"socket exception\"}");
		} else {
			socketFailCount += 1;
			if (!immediatelyReconnect) {
				handler.sendEmptyMessage(2);
				try {
					Thread.sleep(2 * 1000);
				} catch (Throwable t0) {
				}
			}
			// Each retry is a nested call on the same thread, still under connectLock.
			openSocket(forceUpdateToken, false);
		}
	}

	/**
	 * Acks the ids of dispatched messages with the current time, encrypted with the session key; a
	 * failed write is only logged.
	 */
	private void sendAck(List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		String json = buildAckJson(ids, System.currentTimeMillis());
		try {
			writePacket(39283, secretKey, json, false, true);
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		}
	}

	/**
	 * Saves the message with status 2 under its id, generating one if absent, before checking the
	 * socket, so a refused send still leaves a stored copy with status 1. Type 2 recipients are
	 * first resolved through IMHelper.resolveId and sent from its callback; other types are sent
	 * at once. Success is reported only when the receipt reaches the handler.
	 */
	public void sendMessage(IMMessage message, MobIMCallback<Void> callback) {
		if (message == null) {
			ImLog.getInstance().d("IMService sendMessage message is null");
			IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_SEND_MESSAGE_REFUSED, "message is null");
			return;
		}
		message.setStatus(2);
		String nid = message.getId();
		if (TextUtils.isEmpty(nid)) {
			nid = IMHelper.generateId();
			message.setId(nid);
		}

		ImDataManager.saveMessageTo(nid, message);

		// Checks only the socket object, so a connected socket still waiting for its auth reply
		// passes.
		if (socket == null || socket.isClosed() || !socket.isConnected()) {
			ImLog.getInstance().d("IMService sendMessage server is stopped");
			message.setStatus(1);
			ImDataManager.saveMessageTo(nid, message);
			IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_SEND_MESSAGE_REFUSED, "server is stopped");
			return;
		}

		final String msgId = nid;
		if (message.getType() == 2) {
			// If the recipient cannot be resolved, the message is stored with status 1 and refusal
			// is reported.
			IMHelper.resolveId(message.getTo(), new RequestCallback() {
				@Override
				protected void handleResult(Object res) {
					String to = (String) res;
					sendMessageInternal(msgId, message, to, callback);
				}

				@Override
				protected void handleError(int code, Throwable t) {
					super.handleError(code, t);
					ImLog.getInstance().d("IMService sendMessage server busy 1");
					message.setStatus(1);
					ImDataManager.saveMessageTo(msgId, message);
					IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_SEND_MESSAGE_REFUSED, "server 1 busy");
				}
			});
		} else {
			sendMessageInternal(nid, message, message.getTo(), callback);
		}
	}

	/**
	 * Builds the JSON with the resolved recipient and writes it encrypted; any failure removes the
	 * pending callback, stores status 1 and reports refusal.
	 */
	private void sendMessageInternal(final String nid, final IMMessage message, String to,
									 final MobIMCallback<Void> callback) {
		try {
			String json = buildMessageJson(nid, message, to);
			// The callback is registered before the packet is written, since the receipt may be
			// handled before writePacket returns.
			pendingCallbacks.put(nid, callback);
			if (!writePacket(39280, secretKey, json, false, true)) {
				pendingCallbacks.remove(nid);
				ImLog.getInstance().d("IMService sendMessage send data error");
				message.setStatus(1);
				ImDataManager.saveMessageTo(nid, message);
				IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_SEND_MESSAGE_REFUSED, "send data error");
			}
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
			ImLog.getInstance().d("IMService sendMessage server busy 2");
			message.setStatus(1);
			ImDataManager.saveMessageTo(nid, message);
			pendingCallbacks.remove(nid);
			IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_SEND_MESSAGE_REFUSED, "server 2 busy");
		}
	}

	/**
	 * tp uses getNetworkType's codes. While networkType is -1 the report is only recorded; a later
	 * different value updates localIp and the type and forces a reconnect, so a change from 1 to 4
	 * reconnects while a repeated 4 returns at once.
	 */
	protected final void onNetworkChanged(int tp) {
		if (tp == networkType) {
			return;
		}

		// Updating localIp here keeps a later IP check from reconnecting again for the same
		// address change.
		localIp = DeviceHelper.getInstance(MobSDK.getContext()).getIPAddress();
		ImLog.getInstance().d("onNetworkChanged type = " + tp + ", lastNetworkType = " + networkType);
        if (networkType == -1) {
            networkType = tp;
            return;
        }
		networkType = tp;
		reconnectOnIpChange();
	}

	private void registerPingReceiver() {
		// A reconnect after a read failure authenticates again without status 3 in between.
		unregisterPingReceiver();
		// Registers one receiver for both alarm actions, then arms the first ping and IP check.
		pingReceiver = createPingReceiver();
		IntentFilter filter = new IntentFilter("com.mob.push.intent.PING");
		filter.addAction("com.mob.push.intent.CHECK_IP");
		MobSDK.getContext().registerReceiver(pingReceiver, filter);

		schedulePing();
		scheduleIpCheck();
	}

	/**
	 * Does nothing when no receiver is registered; it does not cancel alarms already set.
	 */
	private void unregisterPingReceiver() {
		if (pingReceiver != null) {
			MobSDK.getContext().unregisterReceiver(pingReceiver);
			pingReceiver = null;
		}
	}

	private void checkIpChanged() {
		String currentIp = DeviceHelper.getInstance(MobSDK.getContext()).getIPAddress();
		if (localIp == null || "0.0.0.0".equals(localIp)) {
			localIp = currentIp;
		} else {
			if (!localIp.equals(currentIp)) {
				localIp = currentIp;
				reconnectOnIpChange();
			}
		}
	}

	/**
	 * Runs on the main thread: PING only posts what 4 so the write happens on the handler thread,
	 * while CHECK_IP checks the address and rearms its own alarm here.
	 */
	private BroadcastReceiver createPingReceiver() {
		return new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (intent == null) {
					return;
				}
				String action = intent.getAction();
				if ("com.mob.push.intent.PING".equals(action)) {
					if (handler != null) {
						handler.sendEmptyMessage(4);
					}
				} else if ("com.mob.push.intent.CHECK_IP".equals(action)) {
					// 检测IP是否发生变化
					checkIpChanged();
					scheduleIpCheck();
				}
			}
		};
	}

	/**
	 * Runs on the handler thread for each ping alarm. With more than two unanswered pings it
	 * reconnects instead: three writes without a code 200 reply make the fourth alarm call
	 * reconnectOnIpChange. With no socket or token it returns without rearming, and the next
	 * successful auth rearms through registerPingReceiver.
	 */
	private void sendPing() {
		try {
			ImLog.getInstance().d("imService ping pingSendCounts = " + pingCount);
            if (pingCount > 2) {
                reconnectOnIpChange();
                return;
            }
			if (socket == null || TextUtils.isEmpty(token)) {
				return;
			}
            // Only a written ping counts as outstanding, but the next alarm is armed whether or
            // not it was written; an exception instead reconnects without rearming.
            if (writePacket(39320, secretKey, token, false, true)) {
                pingCount += 1;
            }
			schedulePing();
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
			reconnectOnIpChange();
		}
	}

	/**
	 * One-shot alarm heartbeatSeconds ahead on the elapsed-time clock, waking the device; at the
	 * default 180 seconds it fires 180000 ms later. Request code 0 with the same action gives the
	 * same PendingIntent, so each call replaces the previous ping alarm. The exact, idle-allowed
	 * variant is chosen by API level.
	 */
	private void schedulePing() {
		Intent intent = new Intent("com.mob.push.intent.PING");
		PendingIntent pi = PendingIntent.getBroadcast(MobSDK.getContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) MobSDK.getContext().getSystemService(Context.ALARM_SERVICE);
		long triggerAt = SystemClock.elapsedRealtime() + heartbeatSeconds * 1000L;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
        } else if (android.os.Build.VERSION.SDK_INT >= 19) {
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
		} else {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
		}
	}

	/**
	 * Same scheme as schedulePing with ipCheckSeconds, so 3600 seconds gives 3600000 ms; its
	 * distinct action keeps it from replacing the ping alarm.
	 */
	private void scheduleIpCheck() {
		Intent intent = new Intent("com.mob.push.intent.CHECK_IP");
		PendingIntent pi = PendingIntent.getBroadcast(MobSDK.getContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) MobSDK.getContext().getSystemService(Context.ALARM_SERVICE);
		long triggerAt = SystemClock.elapsedRealtime() + ipCheckSeconds * 1000L;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
		} else if (android.os.Build.VERSION.SDK_INT >= 19) {
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
		} else {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
		}
	}

	/**
	 * Maps the device's network name, ignoring case, to 1 for wifi and 4, 3 or 2 for 4G, 3G and
	 * 2G; any other name gives 0, which connect and openSocket treat as no network.
	 */
	int getNetworkType() {
		int tp = 0;
		String networkType = DeviceHelper.getInstance(MobSDK.getContext()).getNetworkType();
		if ("wifi".equalsIgnoreCase(networkType)) {
			tp = 1;
		} else if ("4G".equalsIgnoreCase(networkType)) {
			tp = 4;
		} else if ("3G".equalsIgnoreCase(networkType)) {
			tp = 3;
		} else if ("2G".equalsIgnoreCase(networkType)) {
			tp = 2;
		}
		return tp;
	}

	// Synchronized: sends, acks and pings come from different threads, and each frame must reach
	// the socket whole.
	private synchronized boolean writePacket(int option, byte[] secretKey, String json, boolean zip, boolean encrypt) throws Throwable {
		byte[] bodyAll = null;
		int contentLen = 0;
		int crc32 = 0;
		// The CRC is taken over the plain UTF-8 text before encryption, which is what readPacket
		// checks after decrypting. A failure here leaves crc32 at 0 and the method returns false
		// without writing.
		try {
			if (json != null) {
				CRC32 sum = new CRC32();
				sum.update(json.getBytes("utf-8"));
				crc32 = (int) sum.getValue();
				if (encrypt) {
					bodyAll = IMProtocols.encryptAes(secretKey, json, zip);
				} else {
					bodyAll = json.getBytes("utf-8");
				}
			}
			contentLen = bodyAll == null ? 0 : bodyAll.length;
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		}
		if (crc32 == 0) {
			ImLog.getInstance().d("imService data sent failed");
			return false;
		}

		ImLog.getInstance().d("imService send contentLen = " + contentLen + ", contentId = " +
				crc32 + ", encode = " + encrypt + ", zip = " + zip + ", protocol = " + option);

		// Writes total (body plus the 12 bytes of the next three ints), CRC, body length, option,
		// then the body; a 100-byte body is sent with total 112. The socket field is read here, so
		// a write after it was cleared throws to the caller.
		OutputStream outputStream = socket.getOutputStream();
		outputStream.write(IntCodec.intToBytes(contentLen + 12));
		outputStream.write(IntCodec.intToBytes(crc32));
		outputStream.write(IntCodec.intToBytes(contentLen));
		outputStream.write(IntCodec.intToBytes(option));
		outputStream.write(bodyAll);
		outputStream.flush();
		ImLog.getInstance().d("imService data sent");
		return true;
	}

	/**
	 * Reads exactly len bytes in chunks of up to 8192, since one read may return fewer; a negative
	 * length or an early end of stream throws. The buffer starts at no more than 8192 bytes, so a
	 * large header value does not allocate up front.
	 */
	private static byte[] readBody(DataInputStream in, int len) throws IOException {
		if (len < 0) {
			throw new IOException("invalid body length " + len);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buf = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Decodes and checks one frame and returns its JSON map only when option equals the expected
	 * protocol; otherwise it returns null, after adjusting pingCount for a ping reply. Decode and
	 * check failures are logged and also give null.
	 */
	private HashMap<String, Object> readPacket(int total, int contentId, int bodyLen, int option,
											   byte[] bodyAll, int protocol) {
		try {
			String json = null;
			// 这些包不加密
			if (option == 39249
					|| option == 39312
					|| option == 39252) {
				json = new String(bodyAll, "utf-8").trim();
			} else if (option == 39285) {
				json = IMProtocols.decryptAes(secretKey, bodyAll, true);
			} else {
				json = IMProtocols.decryptAes(secretKey, bodyAll, false);
			}
			// Checks follow decoding: total must equal bodyLen plus 12, the body read must have
			// bodyLen bytes, and the CRC32 of the decoded text must equal contentId.
			if (total != bodyLen + 12) {
				throw new Throwable("data verify failed total = " + total + ", bodyLen = " + bodyLen);
			}
			if (bodyAll.length != bodyLen) {
				throw new Throwable("data verify failed receivedBody = " + bodyAll.length +
						", bodyLen = " + bodyLen);
			}
			CRC32 sum = new CRC32();
			sum.update(json.getBytes("utf-8"));
			int crc32 = (int) sum.getValue();
			if (contentId != crc32) {
				throw new Throwable("data verify failed crc32 = " + crc32 + ", contentId = " + contentId);
			}
			ImLog.getInstance().d("imService option = " + option + ", protocol = " + protocol +
					", response = " + json);
			if (option == protocol) {
				return IMProtocols.hashon.fromJson(json);
			}

			// An auth reply arriving when another protocol was expected is dropped.
			if (option == 39249) {
                return null;
			}

			// ping的回执
			if (option == 39321) {
				HashMap<String, Object> map = IMProtocols.hashon.fromJson(json);
				int cd = (Integer) map.get("cd");
				// Only a reply with code 200 retires one outstanding ping, and the count never
				// goes below 0.
				if (cd == 200) {
                    pingCount -= 1;
                    if (pingCount < 0) {
                        pingCount = 0;
                    }
				}
				return null;
			}
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		}
		return null;
	}

	/**
	 * Wraps the request under sv with tp; each string part is added only when non-empty, while ag
	 * is always put, even when null. Here only the auth request uses it.
	 */
	private static String buildRequest(String type, String namespace, String protocol, String id, String from, String to,
									   String data, String error, HashMap<String, Object> ag) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> sv = new HashMap<String, Object>();
		map.put("sv", sv);
		sv.put("tp", type);
		if (!TextUtils.isEmpty(namespace)) {
			sv.put("ns", namespace);
		}
		if (!TextUtils.isEmpty(data)) {
			sv.put("rs", data);
		}
		if (!TextUtils.isEmpty(to)) {
			sv.put("t", to);
		}
		if (!TextUtils.isEmpty(protocol)) {
			sv.put("k", protocol);
		}
		if (!TextUtils.isEmpty(id)) {
			sv.put("id", id);
		}
		if (!TextUtils.isEmpty(from)) {
			sv.put("f", from);
		}
		if (!TextUtils.isEmpty(error)) {
			sv.put("er", error);
		}
		sv.put("ag", ag);
		return IMProtocols.hashon.fromHashMap(map);
	}

	/**
	 * Encodes the message under ms with type, nid, recipient and body; attachment keys follow its
	 * type: tl for types 2 and 3, se for 3 and 5, pc for 3, and bd and fn for every type.
	 */
	private static String buildMessageJson(String id, IMMessage message, String to) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> ms = new HashMap<String, Object>();
		map.put("ms", ms);
		ms.put("tp", message.getType());
		ms.put("nid", id);
		ms.put("t", to);
		ms.put("bd", message.getBody());
		if (message.getAttach() != null) {
			HashMap<String, Object> ac = new HashMap<String, Object>();
			ac.put("tp", message.getAttach().getType());
			ac.put("bd", message.getAttach().getBody());
			if (message.getAttach().getType() == 2 ||
					message.getAttach().getType() == 3) {
				ac.put("tl", message.getAttach().getDuration());
			}
			if (message.getAttach().getType() == 3 ||
					message.getAttach().getType() == 5) {
				ac.put("se", message.getAttach().getSize());
			}
			if (message.getAttach().getType() == 3) {
				ac.put("pc", message.getAttach().getThumbnail());
			}
			ac.put("fn", message.getAttach().getName());
			ms.put("ac", ac);
		}
		return IMProtocols.hashon.fromHashMap(map);
	}

	/**
	 * Ack payload: the acknowledged ids and the ack time, under ms.
	 */
	private static String buildAckJson(List<String> ids, long now) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> ms = new HashMap<String, Object>();
		map.put("ms", ms);
		ms.put("ids", ids);
		ms.put("ct", now);
		return IMProtocols.hashon.fromHashMap(map);
	}
}
