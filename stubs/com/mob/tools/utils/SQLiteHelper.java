/*
 * Stand-in for the maker's library: one table at a time over android.database.sqlite. Each context keeps
 * one database file; a table is created from its declared fields on first use. close() closes the cursors
 * that queries on that handle returned.
 */
package com.mob.tools.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SQLiteHelper {

	private static final HashMap<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
	private static final HashSet<String> createdTables = new HashSet<String>();

	public static SingleTableDB getDatabase(Context context, String table) {
		return new SingleTableDB(context.getDatabasePath("mob_im.db"), table);
	}

	public static Cursor query(SingleTableDB st, String[] columns, String selection, String[] args, String orderBy) {
		Cursor cursor = st.open().query(st.table, columns, selection, args, null, null, orderBy);
		st.cursors.add(cursor);
		return cursor;
	}

	public static long insert(SingleTableDB st, ContentValues values) {
		return st.open().insert(st.table, null, values);
	}

	public static int update(SingleTableDB st, ContentValues values, String where, String[] args) {
		return st.open().update(st.table, values, where, args);
	}

	public static int delete(SingleTableDB st, String where, String[] args) {
		return st.open().delete(st.table, where, args);
	}

	public static void close(SingleTableDB st) {
		if (st != null) {
			for (Cursor c : st.cursors) {
				c.close();
			}
			st.cursors.clear();
		}
	}

	public static class SingleTableDB {
		private final File file;
		private final String table;
		private final List<String> fields = new ArrayList<String>();
		private final List<Cursor> cursors = new ArrayList<Cursor>();

		SingleTableDB(File file, String table) {
			this.file = file;
			this.table = "\"" + table + "\"";
		}

		public void addField(String name, String type, boolean notNull) {
			fields.add(name + " " + type + (notNull ? " NOT NULL" : ""));
		}

		public void setPrimary(String name, boolean autoIncrement) {
			for (int i = 0; i < fields.size(); i++) {
				if (fields.get(i).startsWith(name + " ")) {
					fields.set(i, fields.get(i) + " PRIMARY KEY" + (autoIncrement ? " AUTOINCREMENT" : ""));
				}
			}
		}

		private SQLiteDatabase open() {
			synchronized (databases) {
				String path = file.getPath();
				SQLiteDatabase db = databases.get(path);
				if (db == null || !db.isOpen()) {
					file.getParentFile().mkdirs();
					db = SQLiteDatabase.openOrCreateDatabase(file, null);
					databases.put(path, db);
				}
				if (createdTables.add(path + "/" + table)) {
					db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", fields) + ")");
				}
				return db;
			}
		}
	}
}
