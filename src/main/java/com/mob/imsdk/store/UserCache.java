/*
 * Caches IMUser records as JSON in one local table, keyed by muid and searchable by id. init must
 * run first because every call opens the table with the stored context. Each method is
 * synchronized and opens and closes the table within the call.
 */
package com.mob.imsdk.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.model.IMUser;
import com.mob.tools.utils.SQLiteHelper;

import java.util.HashMap;

class UserCache {

	private Context context;
	private String tableName = "m_u";

	synchronized void init(Context context) {
		this.context = context;
		tableName = "m_u";
	}

	private synchronized SQLiteHelper.SingleTableDB openDatabase() {
		SQLiteHelper.SingleTableDB db = SQLiteHelper.getDatabase(context, tableName);
		// The schema is declared on every open, with muid as the primary key.
		db.addField("muid", "VARCHAR(64)", true);
		db.setPrimary("muid", false);
		db.addField("id", "VARCHAR(64)", true);
		db.addField("info", "text", false);
		return db;
	}

	// 缓存指定用户信息
	synchronized long saveUser(String id, String muid, IMUser user) {
		// An empty muid stores nothing and returns 0.
		if (TextUtils.isEmpty(muid)) {
			return 0;
		}

		SQLiteHelper.SingleTableDB db = openDatabase();
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("muid", muid);
		values.put("info", IMProtocols.hashon.fromObject(user));

		try {
			Cursor cursor = SQLiteHelper.query(db, null, "muid = ? ", new String[]{muid}, null);
			// Saving an existing muid updates its row instead of adding one. The result is
			// whatever update or insert returns, or 0 after an exception.
			if (cursor != null && cursor.getCount() > 0) {
				// update
				return SQLiteHelper.update(db, values, "muid = ? ", new String[]{muid});
			}

			// insert
			return SQLiteHelper.insert(db, values);
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		} finally {
			SQLiteHelper.close(db);
		}

		return 0;
	}

	synchronized IMUser getUserByMuid(String muid) {
		SQLiteHelper.SingleTableDB db = openDatabase();
		try {
			Cursor cursor = SQLiteHelper.query(db, null, "muid = ? ", new String[]{muid}, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String info = cursor.getString(cursor.getColumnIndex("info"));
				IMUser user = IMProtocols.hashon.fromJson(info, IMUser.class);
				// If the stored JSON cannot be parsed, a bare user with the stored id is returned.
				if (user == null) {
					String id = cursor.getString(cursor.getColumnIndex("id"));
					user = new IMUser();
					user.setId(id);
				}

				return user;
			}
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		} finally {
			SQLiteHelper.close(db);
		}
		return null;
	}

	synchronized IMUser getUserById(String id) {
		SQLiteHelper.SingleTableDB db = openDatabase();
		try {
			Cursor cursor = SQLiteHelper.query(db, null, "id = ? ", new String[]{id}, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String info = cursor.getString(cursor.getColumnIndex("info"));
				IMUser user = IMProtocols.hashon.fromJson(info, IMUser.class);
				if (user == null) {
					user = new IMUser();
					user.setId(id);
				}

				return user;
			}
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		} finally {
			SQLiteHelper.close(db);
		}

		return null;
	}

	synchronized HashMap<String, String> getMuidsByIds(String[] ids) {
		if (ids == null || ids.length < 1) {
			return null;
		}

		SQLiteHelper.SingleTableDB db = openDatabase();

		try {
			StringBuilder selStrBuilder = new StringBuilder();
			for (String id : ids) {
				// One "id=?" term is added per id, joined by " or ", so two ids give "id=? or
				// id=?".
				if (selStrBuilder.length() > 0) {
					selStrBuilder.append(" or ");
				}
				selStrBuilder.append("id");
				selStrBuilder.append("=").append("?");
			}
			Cursor cursor = SQLiteHelper.query(db, new String[]{"id", "muid"}, selStrBuilder.toString(), ids, null);

			// 表示有部分id没有获取到muid
			if (null == cursor || cursor.getCount() != ids.length) {
				return null;
			}

			HashMap<String, String> muidMap = new HashMap<String, String>();
			while (cursor.moveToNext()) {
				// 获取id
				String id = cursor.getString(cursor.getColumnIndex("id"));
				String muid = cursor.getString(cursor.getColumnIndex("muid"));
				if (!TextUtils.isEmpty(muid) && !TextUtils.isEmpty(id)) {
					muidMap.put(id, muid);
				}
			}
			// 再次校验数量是否相等
			if (muidMap.size() != ids.length) {
				return null;
			}
			return muidMap;
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		} finally {
			SQLiteHelper.close(db);
		}

		return null;
	}
}
