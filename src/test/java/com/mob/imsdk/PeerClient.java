/*
 * Plays a second IM user for the tests, speaking the server's HTTP and socket protocols directly.
 * The constructor registers the user with the stub sign-in endpoint and fetches a login token.
 * connect opens a socket, sends a plain-text auth frame and reads its reply on the calling thread.
 * It then starts a daemon thread that appends every later frame to frames. send and the auth both
 * go through write, whose framing read undoes, so construct first, then connect, then send.
 */
package com.mob.imsdk;

import com.mob.MobCommunicator;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * Another user on another device, speaking the server stand-in's HTTP and socket protocol directly, so
 * that the SDK under test has someone to talk to.
 */
public class PeerClient implements AutoCloseable {

	private static final Hashon json = new Hashon();
	/**
	 * One AES key both encrypts outgoing message bodies and decrypts every received frame except
	 * option 39249. Its hex form goes out in the auth so the server can use the same key.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes();

	public final String appUserId;
	public final String muid;
	public final String duid;
	private final String token;
	private Socket socket;
	/** Every frame received after auth, as {option, body}. */
	public final List<Object[]> frames = new CopyOnWriteArrayList<Object[]>();

	public PeerClient(String appUserId) throws Throwable {
		this.appUserId = appUserId;
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("appUserId", appUserId);
		user.put("nickname", appUserId + " nick");
		// muid must be set before call, which attaches it to every request.
		muid = (String) post("/stub/user/signin", user).get("muid");
		duid = "device-of-" + appUserId;
		// token is still unassigned here, so this login request goes out with a null token beside
		// muid and duid.
		token = (String) call("/login", new HashMap<String, Object>()).get("token");
	}

	public HashMap<String, Object> post(String path, HashMap<String, Object> params) throws Throwable {
		// Each request gets a new communicator. A reply that is not a 200 status throws instead of
		// returning.
		return (HashMap<String, Object>) new MobCommunicator(1024, null, null).requestSynchronized(params,
				"http://api.service.example" + path, false);
	}

	/** A request as this signed-in user. */
	public HashMap<String, Object> call(String path, HashMap<String, Object> params) throws Throwable {
		// These puts go into the caller's map, so the map passed in is changed.
		params.put("muid", muid);
		params.put("duid", duid);
		params.put("token", token);
		return post(path, params);
	}

	/** Connects and authenticates; returns the auth reply's cd. */
	public int connect(int port) throws Throwable {
		socket = new Socket("127.0.0.1", port);
		HashMap<String, Object> ag = new HashMap<String, Object>();
		ag.put("muid", muid);
		ag.put("duid", duid);
		ag.put("token", token);
		ag.put("plat", 1);
		ag.put("secretKey", Data.byteToHex(KEY));
		HashMap<String, Object> sv = new HashMap<String, Object>();
		sv.put("ag", ag);
		HashMap<String, Object> auth = new HashMap<String, Object>();
		auth.put("sv", sv);
		// The auth frame is sent unencrypted with option 39248.
		write(39248, json.fromObject(auth), false);
		// The auth reply is read here, before the reader thread starts, so it never lands in
		// frames. Only option 39249 is read as plain text, so any other reply option would be
		// AES-decoded.
		HashMap<String, Object> reply = json.fromJson(read(new DataInputStream(socket.getInputStream()))[1].toString());
		Thread reader = new Thread(() -> {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// The loop ends only when read throws, for example once close shuts the socket.
				while (true) {
					frames.add(read(in));
				}
			} catch (Throwable closed) {
				// socket closed
			}
		});
		// The daemon flag keeps a peer that was never closed from holding the JVM open.
		reader.setDaemon(true);
		reader.start();
		// The auth result code sits at sv.rs.cd in the reply; the tests expect 200 on success.
		return (Integer) ((HashMap<String, Object>) ((HashMap<String, Object>) reply.get("sv")).get("rs")).get("cd");
	}

	/** Sends a text message: type 2 to a muid, type 3 to a group id. */
	public void send(int type, String to, String body) throws Throwable {
		HashMap<String, Object> ms = new HashMap<String, Object>();
		ms.put("tp", type);
		// nanoTime makes the nid differ from call to call.
		ms.put("nid", "n" + System.nanoTime());
		ms.put("t", to);
		ms.put("bd", body);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ms", ms);
		// Chat frames use option 39280 and, unlike auth, an AES-encrypted body.
		write(39280, json.fromObject(map), true);
	}

	/**
	 * This is synchronized so concurrent senders cannot interleave one frame's header and body
	 * bytes on the shared stream.
	 */
	private synchronized void write(int option, String text, boolean aes) throws Throwable {
		byte[] body = aes ? Data.AES128Encode(KEY, text.getBytes("utf-8")) : text.getBytes("utf-8");
		CRC32 crc = new CRC32();
		// The CRC is taken over the plaintext, not over the possibly encrypted body.
		crc.update(text.getBytes("utf-8"));
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// The first int counts the bytes after it: the three header ints (12) plus the body. A
		// 32-byte body gives 44.
		out.writeInt(body.length + 12);
		out.writeInt((int) crc.getValue());
		out.writeInt(body.length);
		out.writeInt(option);
		out.write(body);
		out.flush();
	}

	private static Object[] read(DataInputStream in) throws Throwable {
		// The total length and the CRC are skipped without any check.
		in.readInt();
		in.readInt();
		// The body length comes before the option, in the same order write uses.
		byte[] body = new byte[in.readInt()];
		int option = in.readInt();
		in.readFully(body);
		String text = option == 39249 ? new String(body, "utf-8") : new String(Data.AES128Decode(KEY, body), "utf-8");
		return new Object[] {option, text};
	}

	public void close() throws Exception {
		if (socket != null) {
			socket.close();
		}
	}
}
