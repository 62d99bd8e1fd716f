/*
 * Records which conversations have do-not-disturb turned on, one row per (type, id) pair in a
 * per-user SQLite table; a row being present means the conversation is muted. switchUser sets the
 * context and table and must run first. The other methods open, use and close the table under the
 * store's lock, and log and swallow failures.
 */
package com.mob.imsdk.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.chat.IMSDKImpl;
import com.mob.tools.utils.SQLiteHelper;
import com.mob.tools.utils.SQLiteHelper.SingleTableDB;

public class DisturbStore {

	private Context context;
	private String tableName = "m_disturb";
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
		this.tableName = "m_disturb" + userId;
		this.userId = userId;
	}

	private synchronized SingleTableDB openTable() {
		SingleTableDB db = SQLiteHelper.getDatabase(context, tableName);
		// There is no primary key, so the same pair can be stored more than once.
		db.addField("tp", "integer", true);
		db.addField("id", "VARCHAR(64)", false);
		return db;
	}

	synchronized boolean isDisturbed(int type, String id) {
		SingleTableDB db = openTable();
		try {
			StringBuilder where = new StringBuilder();
			where.append("tp = ").append(type).append(" and ");
			where.append("id").append(" = ? ");
			Cursor cur = SQLiteHelper.query(db, null, where.toString(),
					new String[] { id }, null);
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

	synchronized boolean setDisturbed(int type, String id, boolean disturbed) {
		SingleTableDB db = openTable();
		try {
			if (disturbed) {
				ContentValues values = new ContentValues();
				values.put("tp", type);
				values.put("id", id);
				// Turning muting on twice adds a second row, and turning it off deletes every row
				// for the pair. Returns true whenever no exception was thrown.
				SQLiteHelper.insert(db, values);
			} else {
				StringBuilder where = new StringBuilder();
				where.append("tp = ").append(type).append(" and ");
				where.append("id").append(" = ? ");
				SQLiteHelper.delete(db, where.toString(), new String[] { id });
			}
			return true;
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		} finally {
			SQLiteHelper.close(db);
		}
		return false;
	}

}
