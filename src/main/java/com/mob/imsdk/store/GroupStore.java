/*
 * Caches groups in a per-user SQLite table, one row per group id, with the owner and the member
 * list stored as JSON text. switchUser sets the context and table and must run first. saveGroup
 * and toValues write a group, getGroup and fromCursor rebuild one, and deleteGroup removes one.
 * Each of these opens and closes the table under the store's lock.
 */
package com.mob.imsdk.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.chat.IMSDKImpl;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMUser;
import com.mob.tools.utils.SQLiteHelper;
import com.mob.tools.utils.SQLiteHelper.SingleTableDB;

import java.util.ArrayList;
import java.util.HashMap;

class GroupStore {

	private Context context;
	private String tableName = "m_gp";
	private String userId;

	/**
	 * Table name follows the new id. The previous id's table is emptied only on a change between two different
	 * ids with a non-empty new id, while IMSDKImpl.isOnlySaveOneUserInfo() holds.
	 */
	synchronized void switchUser(Context context, String userId) {
		this.context = context;
		if (this.userId != null && !TextUtils.isEmpty(userId)
				&& !this.userId.equals(userId)) {
			if (IMSDKImpl.isOnlySaveOneUserInfo()) {
				SingleTableDB db = openTable();
				try {
					SQLiteHelper.delete(db, null, null);
				} catch (Throwable t) {
					ImLog.getInstance().d(t);
				} finally {
					SQLiteHelper.close(db);
				}
			}
		}
		this.tableName = "m_gp" + userId;
		this.userId = userId;
	}

	/**
	 * The columns, as fromCursor reads them back, are: n name, d description, nc notice, ct
	 * creation time, o owner JSON, m member JSON and ms member count.
	 */
	private synchronized SingleTableDB openTable() {
		SingleTableDB db = SQLiteHelper.getDatabase(context, tableName);
		db.addField("id", "VARCHAR(64)", true);
		db.setPrimary("id", false);
		db.addField("n", "VARCHAR(64)", false);
		db.addField("d", "text", false);
		db.addField("nc", "text", false);
		db.addField("ct", "long", false);
		db.addField("o", "text", false);
		db.addField("m", "text", false);
		db.addField("ms", "integer", false);
		return db;
	}

	/**
	 * Upserts by id: inserts when no row matches, otherwise overwrites every column. g must be
	 * non-null, because toValues runs before the try block. Returns 0 on error.
	 */
	synchronized long saveGroup(IMGroup g) {
		SingleTableDB db = openTable();
		ContentValues values = toValues(g);
		try {
			StringBuilder where = new StringBuilder();
			where.append("id = ? ");
			Cursor cur = SQLiteHelper.query(db, null, where.toString(),
					new String[] { g.getId() }, null);
			if (cur == null || cur.getCount() == 0) {
				return SQLiteHelper.insert(db, values);
			} else {
				return SQLiteHelper.update(db, values, where.toString(),
						new String[] { g.getId() });
			}
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		} finally {
			SQLiteHelper.close(db);
		}
		return 0;
	}

	/**
	 * Returns the delete result, or 0 on failure. Failures here are printed rather than sent to
	 * ImLog.
	 */
	synchronized int deleteGroup(String id) {
		SingleTableDB db = openTable();
		try {
			StringBuilder where = new StringBuilder();
			where.append("id = ? ");
			return SQLiteHelper.delete(db, where.toString(), new String[] { id });
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			SQLiteHelper.close(db);
		}
		return 0;
	}

	synchronized IMGroup getGroup(String gid) {
		// A null or empty id returns null without opening the table.
		if (TextUtils.isEmpty(gid)) return null;
		IMGroup g = null;
		SingleTableDB db = openTable();
		try {
			StringBuilder where = new StringBuilder();
			where.append("id = ? ");
			Cursor cur = SQLiteHelper.query(db, null, where.toString(),
					new String[] { gid }, null);
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				g = fromCursor(cur);
			}
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		} finally {
			SQLiteHelper.close(db);
		}
		return g;
	}

	private IMGroup fromCursor(Cursor cur) {
		IMGroup g = new IMGroup();
		g.setId(cur.getString(cur.getColumnIndex("id")));
		g.setName(cur.getString(cur.getColumnIndex("n")));
		g.setDesc(cur.getString(cur.getColumnIndex("d")));
		g.setNotice(cur.getString(cur.getColumnIndex("nc")));
		g.setCreateTime(cur.getLong(cur.getColumnIndex("ct")));
		// The member count comes from its own column and is not recomputed from the member list.
		g.setMemberSize(cur.getInt(cur.getColumnIndex("ms")));
		String owner = cur.getString(cur.getColumnIndex("o"));
		// A group saved without an owner comes back without owner id and info.
		IMUser ownerUser = IMProtocols.hashon.fromJson(owner, IMUser.class);
		if (ownerUser != null) {
			g.setOwnerId(ownerUser.getId());
			g.setOwnerInfo(ownerUser);
		}
		String members = cur.getString(cur.getColumnIndex("m"));
		if (!TextUtils.isEmpty(members)) {
			// JSON gives members back as generic maps, so each IMUser is rebuilt by hand. Only id,
			// avatar, nickname, groupNickname and extra are copied.
			ArrayList<HashMap<String, Object>> memberMaps = (ArrayList<HashMap<String, Object>>) IMProtocols.hashon
					.fromJson(members, new ArrayList<HashMap<String, Object>>()
							.getClass());
			// An empty member list leaves the group's member list unset.
			if (memberMaps != null && memberMaps.size() > 0) {
				ArrayList<IMUser> memberList = new ArrayList<IMUser>();
				for (HashMap<String, Object> m : memberMaps) {
					IMUser u = new IMUser();
					u.setId((String) m.get(
							"id"));
					u.setAvatar((String) m.get(
							"avatar"));
					u.setNickname((String) m.get(
							"nickname"));
					u.setGroupNickname((String) m.get(
							"groupNickname"));
					u.setExtra((HashMap<String, Object>) m.get(
							"extra"));
					memberList.add(u);
				}
				g.setMemberList(memberList);
			}
		}
		return g;
	}

	/**
	 * The owner id is not written as its own column. On read it is recovered only from the owner
	 * JSON, and the member count is stored apart from the member list.
	 */
	private ContentValues toValues(IMGroup g) {
		ContentValues values = new ContentValues();
		values.put("id", g.getId());
		values.put("n", g.getName());
		values.put("d", g.getDesc());
		values.put("nc", g.getNotice());
		values.put("ct", g.getCreateTime());
		values.put("o", IMProtocols.hashon.fromObject(g.getOwnerInfo()));
		values.put("m", IMProtocols.hashon.fromObject(g.getMemberList()));
		values.put("ms", g.getMemberSize());
		return values;
	}

}
