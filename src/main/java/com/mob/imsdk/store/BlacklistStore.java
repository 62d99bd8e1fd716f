/*
 * Keeps the current user's blacklist in a per-user SQLite table, one row per blocked id.
 * switchUser must run first to set the context and the table name. Every other method opens the
 * table, works on it and closes it in finally, holding the store's lock, and logs and swallows any
 * failure.
 */
package com.mob.imsdk.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.chat.IMSDKImpl;
import com.mob.imsdk.model.IMUser;
import com.mob.tools.utils.SQLiteHelper;
import com.mob.tools.utils.SQLiteHelper.SingleTableDB;

import java.util.List;

public class BlacklistStore {

	/**
	 * Set only by switchUser, and openTable needs it, so calls made before switchUser get no
	 * context.
	 */
	private Context context;
	private String tableName = "m_bl";
	private String userId;

	/**
	 * The table name follows the new id in every case, including null or empty. The previous id's
	 * table is emptied only on a change between two different ids with a non-empty new id, and only
	 * when the flag is on. The first switch never deletes.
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
		this.tableName = "m_bl" + userId;
		this.userId = userId;
	}

	/**
	 * Each call reopens the table by name and declares its single oid column again, so callers
	 * must close the result.
	 */
	private synchronized SingleTableDB openTable() {
		SingleTableDB db = SQLiteHelper.getDatabase(context, tableName);
		db.addField("oid", "VARCHAR(64)", true);
		return db;
	}

	synchronized boolean containsUser(String userId) {
		SingleTableDB db = openTable();
		try {
			StringBuilder where = new StringBuilder();
			where.append("oid = ? ");
			Cursor cur = SQLiteHelper.query(db, null, where.toString(),
					new String[] { userId }, null);
			// Any matching row counts, so an id stored twice still reads as blocked.
			if (cur != null && cur.getCount() > 0) {
				return true;
			}
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		} finally {
			SQLiteHelper.close(db);
		}
		return false;
	}

	synchronized boolean setBlocked(String userId, boolean blocked) {
		SingleTableDB db = openTable();
		try {
			if (blocked) {
				ContentValues values = new ContentValues();
				values.put("oid", userId);
				// There is no existence check: blocking an id twice stores two rows, and the
				// delete below removes every row for that id at once.
				SQLiteHelper.insert(db, values);
			} else {
				StringBuilder where = new StringBuilder();
				where.append("oid = ? ");
				SQLiteHelper.delete(db, where.toString(), new String[] { userId });
			}
			// True means no exception was thrown, not that a row changed.
			return true;
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		} finally {
			SQLiteHelper.close(db);
		}
		return false;
	}

	synchronized void saveAll(List<IMUser> users) {
		SingleTableDB db = openTable();
		try {
			// Replaces the whole list. The table is emptied first, so a null or empty list leaves
			// no one blocked, and null entries are skipped.
			SQLiteHelper.delete(db, null, null);
			if (users != null && users.size() > 0) {
				for (IMUser u : users) {
					if (u != null) {
						ContentValues values = new ContentValues();
						values.put("oid", u.getId());
						SQLiteHelper.insert(db, values);
					}
				}
			}
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		} finally {
			SQLiteHelper.close(db);
		}
	}

}
