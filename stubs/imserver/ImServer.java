/*
 * Stand-in for the IM service that the SDK talks to, which can't be had here: a small working replacement
 * that keeps its state in memory and listens on loopback only. It serves the SDK's HTTP paths (JSON posted by
 * MobCommunicator, answered {"status":200,"res":...} or, on an error, HTTP 400 {"status":code,"error":...}),
 * the user registry behind the MobSDK sign-in stand-in (/stub/user/...), uploads and downloads for
 * FileUploader (/stub/upload, /stub/files/...), reminders as an app's backend sends them (/stub/reminder),
 * and the push socket that IMService speaks (frames of four big-endian ints, then the body).
 *
 * Start by hand: java imserver.ImServer [httpPort] (0 or nothing for a free one); it prints the value for
 * the SDK's setting mob.api.host.
 */
package imserver;

import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ImServer {

	static final int OK = 200;
	static final int BAD_REQUEST = 4000001;
	static final int NOT_OWNER = 4030001;
	static final int NOT_MEMBER = 4030002;
	static final int BLACKLISTED = 4030003;
	static final int UNKNOWN_USER = 4040001;
	static final int UNKNOWN_GROUP = 4040002;
	static final int BAD_TOKEN = 4110006;

	static final int AUTH = 39248, AUTH_REPLY = 39249, KICKED = 39253, SEND = 39280, RECEIPT = 39281,
			PUSH = 39282, ACK = 39283, OFFLINE = 39284, OFFLINE_ZIP = 39285, PING = 39320, PONG = 39321;
	/** Options whose bodies travel without AES. */
	static final Set<Integer> PLAIN = new HashSet<Integer>(Arrays.asList(AUTH, AUTH_REPLY, 39252, 39312));

	static class User {
		String appUserId, muid, nickname, avatar;
		Object extra;
		final Set<String> blacklist = new HashSet<String>();
		/** Messages (the "ms" maps) that wait for this user's ack, by server id. */
		final LinkedHashMap<String, HashMap<String, Object>> pending = new LinkedHashMap<String, HashMap<String, Object>>();
		/** Conversation id to {id, type, createAt, peer}. */
		final LinkedHashMap<String, HashMap<String, Object>> conversations = new LinkedHashMap<String, HashMap<String, Object>>();
	}

	static class Group {
		String id, name, desc, notice, owner;
		long createAt;
		/** Member muid to group nickname, in joining order. */
		final LinkedHashMap<String, String> members = new LinkedHashMap<String, String>();
	}

	static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Hashon json = new Hashon();
	private final Map<String, User> usersByAppId = new HashMap<String, User>();
	private final Map<String, User> usersByMuid = new HashMap<String, User>();
	private final Map<String, Group> groups = new HashMap<String, Group>();
	/** Token to the device (duid) it was given to. */
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, Connection> online = new HashMap<String, Connection>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private long nextId = 1000;

	private HttpServer http;
	private ServerSocket push;

	public static void main(String[] args) throws IOException {
		ImServer server = new ImServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("IM server stand-in on 127.0.0.1:" + server.getHttpPort() + " (push socket "
				+ server.getPushPort() + "); run the SDK with -Dmob.api.host=127.0.0.1:" + server.getHttpPort());
	}

	public void start(int httpPort) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		push = new ServerSocket(0, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::handleHttp);
		http.start();
		Thread acceptor = new Thread(this::acceptLoop, "im-push-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		http.stop(0);
		push.close();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getPushPort() {
		return push.getLocalPort();
	}

	// ---------------------------------------------------------------- HTTP

	private void handleHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/stub/files/")) {
				byte[] data;
				synchronized (this) {
					data = files.get(path.substring("/stub/files/".length()));
				}
				reply(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
				return;
			}
			HashMap<String, Object> params = json.fromJson(new String(readAll(ex.getRequestBody()), "utf-8"));
			if (params == null) {
				throw new Failure(BAD_REQUEST, "body is not JSON");
			}
			Object res;
			synchronized (this) {
				res = route(path, params);
			}
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("status", OK);
			body.put("res", res);
			reply(ex, 200, json.fromObject(body).getBytes("utf-8"));
		} catch (Failure f) {
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("status", f.code);
			body.put("error", f.getMessage());
			reply(ex, 400, json.fromObject(body).getBytes("utf-8"));
		} catch (Throwable t) {
			reply(ex, 500, String.valueOf(t).getBytes("utf-8"));
		}
	}

	private Object route(String path, HashMap<String, Object> p) throws Failure {
		switch (path) {
			case "/stub/user/signin":
				return signIn(p);
			case "/stub/user/ids": {
				HashMap<String, Object> ids = new HashMap<String, Object>();
				for (Object id : list(p.get("ids"))) {
					User u = usersByAppId.get(String.valueOf(id));
					if (u != null) {
						ids.put(u.appUserId, u.muid);
					}
				}
				return ids;
			}
			case "/stub/upload":
				return upload(p);
			case "/stub/reminder":
				return remind(p);
			case "/conf": {
				HashMap<String, Object> conf = new HashMap<String, Object>();
				conf.put("heartbeat", 180);
				return conf;
			}
			case "/login":
				return login(p);
			default:
				return routeUserRequest(path, p);
		}
	}

	/** The paths a signed-in user calls with muid, token and duid. */
	private Object routeUserRequest(String path, HashMap<String, Object> p) throws Failure {
		String device = tokens.get(p.get("token"));
		if (device == null || !device.equals(p.get("duid"))) {
			throw new Failure(BAD_TOKEN, "token is not valid for this device");
		}
		User me = user((String) p.get("muid"));
		switch (path) {
			case "/group/add":
				return createGroup(me, p);
			case "/group/update":
				return updateGroup(me, p);
			case "/group/member/update":
				return setGroupNickname(me, p);
			case "/group/member/add":
				return addMembers(me, p);
			case "/group/member/del":
				return removeMembers(me, p);
			case "/group/member/out":
				return quitGroup(me, p);
			case "/group/transfer":
				return transferGroup(me, p);
			case "/group/find":
				return groupMap(group(p), false);
			case "/group/get":
				return groupMap(group(p), ((Number) num(p.get("type"), 1)).intValue() == 3);
			case "/group/into":
				return joinGroup(me, p);
			case "/user/groups": {
				List<Object> list = new ArrayList<Object>();
				for (Group g : groups.values()) {
					if (g.members.containsKey(me.muid)) {
						list.add(groupMap(g, false));
					}
				}
				return listOf(list);
			}
			case "/blacklist/add":
				me.blacklist.add(user((String) p.get("otherId")).muid);
				return new HashMap<String, Object>();
			case "/blacklist/del":
				me.blacklist.remove(user((String) p.get("otherId")).muid);
				return new HashMap<String, Object>();
			case "/blacklist/get": {
				List<Object> list = new ArrayList<Object>();
				for (String muid : me.blacklist) {
					list.add(userMap(usersByMuid.get(muid), null));
				}
				return listOf(list);
			}
			case "/user/find":
				return userMap(user((String) p.get("otherId")), null);
			case "/conversation/list":
				return conversationList(me);
			default:
				throw new Failure(BAD_REQUEST, "unknown path " + path);
		}
	}

	private Object signIn(HashMap<String, Object> p) throws Failure {
		String appUserId = (String) p.get("appUserId");
		if (appUserId == null || appUserId.isEmpty()) {
			throw new Failure(BAD_REQUEST, "appUserId is empty");
		}
		User u = usersByAppId.get(appUserId);
		if (u == null) {
			u = new User();
			u.appUserId = appUserId;
			u.muid = "mu" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			usersByAppId.put(appUserId, u);
			usersByMuid.put(u.muid, u);
		}
		u.nickname = (String) p.get("nickname");
		u.avatar = (String) p.get("avatar");
		u.extra = p.get("appUserMap");
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("muid", u.muid);
		return res;
	}

	private Object login(HashMap<String, Object> p) throws Failure {
		user((String) p.get("muid"));
		String duid = (String) p.get("duid");
		if (duid == null || duid.isEmpty()) {
			throw new Failure(BAD_REQUEST, "duid is empty");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, duid);
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("token", token);
		res.put("addr", "127.0.0.1");
		res.put("port", getPushPort());
		return res;
	}

	private Object upload(HashMap<String, Object> p) throws Failure {
		String name = String.valueOf(p.get("name"));
		byte[] data;
		try {
			data = Base64.getDecoder().decode((String) p.get("data"));
		} catch (RuntimeException e) {
			throw new Failure(BAD_REQUEST, "data is not Base64");
		}
		String key = (nextId++) + "/" + name;
		files.put(key, data);
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("url", "http://127.0.0.1:" + getHttpPort() + "/stub/files/" + key);
		return res;
	}

	/** A reminder to one user, as an app's backend sends it: {to: appUserId, bd, reminder: {id, name, avatar}}. */
	private Object remind(HashMap<String, Object> p) throws Failure {
		User to = usersByAppId.get(String.valueOf(p.get("to")));
		HashMap<String, Object> reminder = (HashMap<String, Object>) p.get("reminder");
		if (to == null) {
			throw new Failure(UNKNOWN_USER, "unknown user " + p.get("to"));
		}
		if (reminder == null || reminder.get("id") == null) {
			throw new Failure(BAD_REQUEST, "reminder has no id");
		}
		long now = System.currentTimeMillis();
		HashMap<String, Object> re = new HashMap<String, Object>(reminder);
		re.put("createAt", now);
		HashMap<String, Object> ms = new HashMap<String, Object>();
		ms.put("tp", 1);
		ms.put("id", String.valueOf(nextId++));
		ms.put("cid", String.valueOf(reminder.get("id")));
		ms.put("t", to.muid);
		ms.put("bd", p.get("bd"));
		ms.put("ct", now);
		ms.put("re", re);
		deliver(to, ms);
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", ms.get("id"));
		return res;
	}

	// ---------------------------------------------------------------- groups

	private Object createGroup(User me, HashMap<String, Object> p) throws Failure {
		Group g = new Group();
		g.id = String.valueOf(nextId++);
		g.name = (String) p.get("name");
		g.desc = (String) p.get("desc");
		g.notice = (String) p.get("notice");
		g.owner = me.muid;
		g.createAt = System.currentTimeMillis();
		g.members.put(me.muid, null);
		for (Object muid : list(p.get("members"))) {
			g.members.put(user((String) muid).muid, null);
		}
		groups.put(g.id, g);
		notice(g, 2, null, me.muid);
		return groupMap(g, true);
	}

	private Object updateGroup(User me, HashMap<String, Object> p) throws Failure {
		Group g = ownedGroup(me, p);
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("owner", userMap(me, null));
		if (p.get("name") != null && !p.get("name").equals(g.name)) {
			g.name = (String) p.get("name");
			extra.put("name", g.name);
			notice(g, 3, extra, null);
		}
		if (p.get("notice") != null && !p.get("notice").equals(g.notice)) {
			g.notice = (String) p.get("notice");
			extra.put("notice", g.notice);
			notice(g, 4, extra, null);
		}
		if (p.get("desc") != null && !p.get("desc").equals(g.desc)) {
			g.desc = (String) p.get("desc");
			extra.put("name", g.name);
			notice(g, 6, extra, null);
		}
		return groupMap(g, false);
	}

	private Object setGroupNickname(User me, HashMap<String, Object> p) throws Failure {
		Group g = group(p);
		if (!g.members.containsKey(me.muid)) {
			throw new Failure(NOT_MEMBER, "not a member of group " + g.id);
		}
		g.members.put(me.muid, (String) p.get("nickname"));
		return new HashMap<String, Object>();
	}

	private Object addMembers(User me, HashMap<String, Object> p) throws Failure {
		Group g = ownedGroup(me, p);
		List<Object> added = new ArrayList<Object>();
		for (Object muid : list(p.get("members"))) {
			User u = user((String) muid);
			if (!g.members.containsKey(u.muid)) {
				g.members.put(u.muid, null);
				added.add(userMap(u, null));
			}
		}
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("invite", userMap(me, null));
		extra.put("users", added);
		notice(g, 8, extra, null);
		return listOf(memberMaps(g));
	}

	private Object removeMembers(User me, HashMap<String, Object> p) throws Failure {
		Group g = ownedGroup(me, p);
		List<Object> removed = new ArrayList<Object>();
		for (Object muid : list(p.get("members"))) {
			User u = user((String) muid);
			if (!u.muid.equals(g.owner) && g.members.containsKey(u.muid)) {
				g.members.remove(u.muid);
				removed.add(userMap(u, null));
				HashMap<String, Object> extra = new HashMap<String, Object>();
				extra.put("owner", userMap(me, null));
				extra.put("name", g.name);
				send(u, noticeMs(g, 11, extra, u.muid));
			}
		}
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("owner", userMap(me, null));
		extra.put("users", removed);
		notice(g, 10, extra, null);
		return groupMap(g, true);
	}

	private Object quitGroup(User me, HashMap<String, Object> p) throws Failure {
		Group g = group(p);
		if (!g.members.containsKey(me.muid)) {
			throw new Failure(NOT_MEMBER, "not a member of group " + g.id);
		}
		if (me.muid.equals(g.owner)) {
			throw new Failure(BAD_REQUEST, "the owner transfers the group before leaving it");
		}
		g.members.remove(me.muid);
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("user", userMap(me, null));
		notice(g, 9, extra, null);
		return new HashMap<String, Object>();
	}

	private Object transferGroup(User me, HashMap<String, Object> p) throws Failure {
		Group g = ownedGroup(me, p);
		User to = user((String) p.get("memberId"));
		if (!g.members.containsKey(to.muid)) {
			throw new Failure(NOT_MEMBER, "the new owner is not a member of group " + g.id);
		}
		g.owner = to.muid;
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("oldOwner", userMap(me, null));
		extra.put("newOwner", userMap(to, null));
		notice(g, 5, extra, null);
		return groupMap(g, false);
	}

	private Object joinGroup(User me, HashMap<String, Object> p) throws Failure {
		Group g = group(p);
		if (!g.members.containsKey(me.muid)) {
			g.members.put(me.muid, null);
			HashMap<String, Object> extra = new HashMap<String, Object>();
			extra.put("user", userMap(me, null));
			notice(g, 7, extra, me.muid);
		}
		return groupMap(g, true);
	}

	private Group group(HashMap<String, Object> p) throws Failure {
		Group g = groups.get(String.valueOf(p.get("groupId")));
		if (g == null) {
			throw new Failure(UNKNOWN_GROUP, "unknown group " + p.get("groupId"));
		}
		return g;
	}

	private Group ownedGroup(User me, HashMap<String, Object> p) throws Failure {
		Group g = group(p);
		if (!me.muid.equals(g.owner)) {
			throw new Failure(NOT_OWNER, "only the owner administers group " + g.id);
		}
		return g;
	}

	private User user(String muid) throws Failure {
		User u = muid == null ? null : usersByMuid.get(muid);
		if (u == null) {
			throw new Failure(UNKNOWN_USER, "unknown user " + muid);
		}
		return u;
	}

	/** A group notice (message type 5) to every member but skip. */
	private void notice(Group g, int type, HashMap<String, Object> extra, String skip) {
		for (String muid : new ArrayList<String>(g.members.keySet())) {
			if (!muid.equals(skip)) {
				send(usersByMuid.get(muid), noticeMs(g, type, extra, muid));
			}
		}
	}

	private HashMap<String, Object> noticeMs(Group g, int type, HashMap<String, Object> extra, String to) {
		long now = System.currentTimeMillis();
		HashMap<String, Object> rs = new HashMap<String, Object>();
		if (extra != null) {
			rs.putAll(extra);
		}
		rs.put("tp", type);
		rs.put("id", g.id);
		rs.put("cd", OK);
		rs.put("ct", now);
		HashMap<String, Object> ms = new HashMap<String, Object>();
		ms.put("tp", 5);
		ms.put("id", String.valueOf(nextId++));
		ms.put("cid", g.id);
		ms.put("t", g.id);
		ms.put("ct", now);
		ms.put("rs", rs);
		return ms;
	}

	private HashMap<String, Object> groupMap(Group g, boolean withMembers) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", g.id);
		map.put("name", g.name);
		map.put("desc", g.desc);
		map.put("notice", g.notice);
		map.put("memberSize", g.members.size());
		map.put("createAt", g.createAt);
		map.put("owner", userMap(usersByMuid.get(g.owner), null));
		if (withMembers) {
			map.put("list", memberMaps(g));
		}
		return map;
	}

	private List<Object> memberMaps(Group g) {
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, String> m : g.members.entrySet()) {
			list.add(userMap(usersByMuid.get(m.getKey()), m.getValue()));
		}
		return list;
	}

	private static HashMap<String, Object> userMap(User u, String groupNickname) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("appUserId", u.appUserId);
		map.put("muid", u.muid);
		map.put("nickname", u.nickname);
		map.put("avatar", u.avatar);
		map.put("appUserMap", u.extra);
		if (groupNickname != null) {
			map.put("groupNickname", groupNickname);
		}
		return map;
	}

	private Object conversationList(User me) {
		List<Object> list = new ArrayList<Object>();
		for (HashMap<String, Object> c : me.conversations.values()) {
			HashMap<String, Object> item = new HashMap<String, Object>(c);
			Object peer = item.remove("peer");
			int type = (Integer) item.get("type");
			if (type == 2 && usersByMuid.containsKey(peer)) {
				item.put("info", userMap(usersByMuid.get(peer), null));
			} else if (type == 3 && groups.containsKey(peer)) {
				item.put("info", groupMap(groups.get(peer), false));
			} else if (type == 1) {
				item.put("info", peer);
			}
			list.add(item);
		}
		return listOf(list);
	}

	private static HashMap<String, Object> listOf(List<Object> list) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("list", list);
		return res;
	}

	private static List<Object> list(Object value) {
		return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
	}

	private static Object num(Object value, Number fallback) {
		return value instanceof Number ? value : fallback;
	}

	// ---------------------------------------------------------------- messages

	/** Handles a 39280 send from a signed-in connection; the receipt goes back to the sender. */
	private HashMap<String, Object> sendMessage(User from, HashMap<String, Object> in) {
		int type = ((Number) num(in.get("tp"), 0)).intValue();
		String to = String.valueOf(in.get("t"));
		HashMap<String, Object> ms = new HashMap<String, Object>();
		ms.put("tp", type);
		ms.put("f", from.muid);
		ms.put("nid", in.get("nid"));
		List<User> recipients = new ArrayList<User>();
		String cid;
		int refusal = 0;
		String reason = null;
		if (type == 2) {
			User peer = usersByMuid.get(to);
			cid = peer == null ? null : pairId(from.muid, peer.muid);
			if (peer == null) {
				refusal = UNKNOWN_USER;
				reason = "unknown user " + to;
			} else if (peer.blacklist.contains(from.muid)) {
				refusal = BLACKLISTED;
				reason = "the recipient has blacklisted the sender";
			} else {
				recipients.add(peer);
				// The receipt tells the sender who the peer is, for its conversation list.
				ms.put("u", userMap(peer, null));
			}
		} else if (type == 3) {
			Group g = groups.get(to);
			cid = to;
			if (g == null) {
				refusal = UNKNOWN_GROUP;
				reason = "unknown group " + to;
			} else if (!g.members.containsKey(from.muid)) {
				refusal = NOT_MEMBER;
				reason = "the sender is not a member of group " + to;
			} else {
				for (String muid : g.members.keySet()) {
					if (!muid.equals(from.muid)) {
						recipients.add(usersByMuid.get(muid));
					}
				}
			}
		} else {
			cid = null;
			refusal = BAD_REQUEST;
			reason = "message type " + type + " can't be sent";
		}
		long now = System.currentTimeMillis();
		String id = String.valueOf(nextId++);
		ms.put("id", id);
		ms.put("ct", now);
		ms.put("cid", cid);
		if (refusal != 0) {
			HashMap<String, Object> rs = new HashMap<String, Object>();
			rs.put("cd", refusal);
			rs.put("bd", reason);
			ms.put("rs", rs);
			return ms;
		}
		track(from, cid, type, type == 2 ? to : cid, now);
		for (User r : recipients) {
			HashMap<String, Object> out = new HashMap<String, Object>();
			out.put("tp", type);
			out.put("id", id);
			out.put("cid", cid);
			out.put("f", from.muid);
			out.put("t", type == 2 ? r.muid : to);
			out.put("bd", in.get("bd"));
			out.put("ct", now);
			out.put("u", userMap(from, null));
			out.put("ac", in.get("ac"));
			track(r, cid, type, type == 2 ? from.muid : cid, now);
			deliver(r, out);
		}
		return ms;
	}

	private static String pairId(String a, String b) {
		return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
	}

	private static void track(User u, String cid, int type, Object peer, long now) {
		HashMap<String, Object> c = new HashMap<String, Object>();
		c.put("id", cid);
		c.put("type", type);
		c.put("createAt", now);
		c.put("peer", peer);
		u.conversations.put(cid, c);
	}

	/** Keeps the message until the user acknowledges it, and pushes it at once when the user is online. */
	private void deliver(User to, HashMap<String, Object> ms) {
		if (ms.get("tp").equals(1)) {
			track(to, (String) ms.get("cid"), 1, ms.get("re"), (Long) ms.get("ct"));
		}
		send(to, ms);
	}

	private void send(User to, HashMap<String, Object> ms) {
		to.pending.put((String) ms.get("id"), ms);
		Connection c = online.get(to.muid);
		if (c != null) {
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("ms", ms);
			c.write(PUSH, json.fromObject(body));
		}
	}

	// ---------------------------------------------------------------- push socket

	private void acceptLoop() {
		while (!push.isClosed()) {
			try {
				Socket s = push.accept();
				Thread t = new Thread(new Connection(s), "im-push-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	class Connection implements Runnable {
		final Socket socket;
		byte[] key;
		User user;

		Connection(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int total = in.readInt();
					int crc = in.readInt();
					int len = in.readInt();
					int option = in.readInt();
					byte[] body = new byte[len];
					in.readFully(body);
					String text = PLAIN.contains(option) ? new String(body, "utf-8")
							: new String(Data.AES128Decode(key, body), "utf-8");
					CRC32 sum = new CRC32();
					sum.update(text.getBytes("utf-8"));
					if (total != len + 12 || (int) sum.getValue() != crc) {
						throw new IOException("bad frame");
					}
					handle(option, text);
				}
			} catch (Throwable t) {
				// the client went away or sent a bad frame
			} finally {
				synchronized (ImServer.this) {
					if (user != null && online.get(user.muid) == this) {
						online.remove(user.muid);
					}
				}
				close();
			}
		}

		private void handle(int option, String text) throws Throwable {
			HashMap<String, Object> map = json.fromJson(text);
			synchronized (ImServer.this) {
				if (option == AUTH) {
					auth((HashMap<String, Object>) ((HashMap<String, Object>) map.get("sv")).get("ag"));
				} else if (user == null) {
					throw new IOException("not authenticated");
				} else if (option == SEND) {
					HashMap<String, Object> receipt = new HashMap<String, Object>();
					receipt.put("ms", sendMessage(user, (HashMap<String, Object>) map.get("ms")));
					write(RECEIPT, json.fromObject(receipt));
				} else if (option == ACK) {
					for (Object id : list(((HashMap<String, Object>) map.get("ms")).get("ids"))) {
						user.pending.remove(String.valueOf(id));
					}
				} else if (option == PING) {
					HashMap<String, Object> pong = new HashMap<String, Object>();
					pong.put("cd", tokens.containsKey(text) ? OK : BAD_TOKEN);
					write(PONG, json.fromObject(pong));
				}
			}
		}

		private void auth(HashMap<String, Object> ag) throws Throwable {
			String token = (String) ag.get("token");
			User u = usersByMuid.get((String) ag.get("muid"));
			int cd = u != null && token != null && String.valueOf(ag.get("duid")).equals(tokens.get(token)) ? OK : BAD_TOKEN;
			HashMap<String, Object> rs = new HashMap<String, Object>();
			rs.put("cd", cd);
			HashMap<String, Object> sv = new HashMap<String, Object>();
			sv.put("rs", rs);
			HashMap<String, Object> reply = new HashMap<String, Object>();
			reply.put("sv", sv);
			write(AUTH_REPLY, json.fromObject(reply));
			if (cd != OK) {
				return;
			}
			key = hexToBytes((String) ag.get("secretKey"));
			user = u;
			Connection older = online.put(u.muid, this);
			if (older != null && older != this) {
				HashMap<String, Object> other = new HashMap<String, Object>();
				other.put("tp", 1);
				other.put("plat", ag.get("plat"));
				other.put("createAt", System.currentTimeMillis());
				HashMap<String, Object> kick = new HashMap<String, Object>();
				kick.put("tp", 3);
				kick.put("rs", other);
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("sv", kick);
				older.write(KICKED, json.fromObject(body));
			}
			if (!u.pending.isEmpty()) {
				List<Object> fakelist = new ArrayList<Object>();
				for (HashMap<String, Object> ms : u.pending.values()) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("ms", ms);
					fakelist.add(item);
				}
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("fakelist", fakelist);
				String text = json.fromObject(body);
				write(text.length() > 1024 ? OFFLINE_ZIP : OFFLINE, text);
			}
		}

		/** Writes one frame; a failed write closes the connection. */
		synchronized void write(int option, String text) {
			try {
				byte[] plain = text.getBytes("utf-8");
				CRC32 sum = new CRC32();
				sum.update(plain);
				byte[] body = plain;
				if (option == OFFLINE_ZIP) {
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
						gz.write(plain);
					}
					body = zipped.toByteArray();
				}
				if (!PLAIN.contains(option)) {
					body = Data.AES128Encode(key, body);
				}
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeInt(body.length + 12);
				out.writeInt((int) sum.getValue());
				out.writeInt(body.length);
				out.writeInt(option);
				out.write(body);
				out.flush();
			} catch (Throwable t) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static byte[] hexToBytes(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
