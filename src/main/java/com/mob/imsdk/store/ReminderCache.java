/*
 * Stores reminder entries for the current user in a per-user SQLite table; each entry is keyed by
 * id and has a name, avatar and creation time. setUser must run first, because it sets the Context
 * and the table name "m_re" followed by the user id. Each other method opens that table, runs one
 * query or write, logs and swallows any Throwable, and closes the table. saveReminder upserts by
 * id, and readReminder and toContentValues map rows to IMReminder and back. All non-private
 * methods are synchronized.
 */
package com.mob.imsdk.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.chat.IMSDKImpl;
import com.mob.imsdk.model.IMReminder;
import com.mob.tools.utils.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * @提醒人缓存&存储
 */
class ReminderCache {

    private Context context;
    private String userId;
    /**
     * Used until setUser replaces it with the prefix followed by the user id.
     */
    private String tableName = "m_re";

    synchronized void setUser(Context context, String toUserId) {
        this.context = context;
        // The delete runs only on a switch between two different, non-empty users, and only while
        // the SDK keeps one user only.
        if (userId != null && !TextUtils.isEmpty(toUserId) && !userId.equals(toUserId)) {
            //删除数据
            if (IMSDKImpl.isOnlySaveOneUserInfo()) {
                SQLiteHelper.SingleTableDB db = openTable();
                try {
                    SQLiteHelper.delete(db, null, null);
                } catch (Throwable t) {
                    ImLog.getInstance().d(t);
                } finally {
                    SQLiteHelper.close(db);
                }
            }
        }
        // The name changes only after the delete, so the delete clears the previous user's table.
        // The name is updated on every call, even when no delete runs.
        tableName = "m_re" + toUserId;
        this.userId = toUserId;
    }

    /**
     * Declares id as primary key plus the name, avatar and creation-time columns on every open;
     * the caller closes the handle.
     */
    private synchronized SQLiteHelper.SingleTableDB openTable() {
        SQLiteHelper.SingleTableDB st = SQLiteHelper.getDatabase(context, tableName);
        st.addField("id", "VARCHAR(64)", true);
        st.setPrimary("id", false);
        st.addField("n", "VARCHAR(64)", false);
        st.addField("a", "text", false);
        //创建时间
        st.addField("ct", "long", false);
        return st;
    }

    /**
     * 获取所有的@提醒人
     */
    synchronized List<IMReminder> getAllReminders() {
        // Walks the cursor with moveToNext from its initial position before the first row, so
        // every row is read. Returns null rather than an empty list when the table is empty or the
        // query fails.
        List<IMReminder> result = null;
        SQLiteHelper.SingleTableDB db = openTable();
        try {
            Cursor cursor = SQLiteHelper.query(db, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = new ArrayList<IMReminder>();
                while (cursor.moveToNext()) {
                    result.add(readReminder(cursor));
                }
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return result;
    }

    /**
     * 添加或者更新提醒人
     */
    synchronized long saveReminder(IMReminder user) {
        // Queries by id first, then inserts when no row has that id and updates that row
        // otherwise, rewriting every column including creation time. Returns the insert or update
        // result, or 0 when it throws.
        long result = 0;
        SQLiteHelper.SingleTableDB db = openTable();
        ContentValues cv = toContentValues(user);
        try {
            Cursor cursor = SQLiteHelper.query(db, null, "id = ? ", new String[]{user.getId()}, null);
            if (cursor == null || cursor.getCount() == 0) {
                result = SQLiteHelper.insert(db, cv);
            } else {
                result = SQLiteHelper.update(db, cv, "id = ? ", new String[]{user.getId() });
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }

        return result;
    }

    /**
     * Returns null for a null or empty id without opening the table, and also when no row matches
     * or the query fails.
     */
    synchronized IMReminder getReminderById(String id) {
        IMReminder item = null;
        if (TextUtils.isEmpty(id))
            return item;
        SQLiteHelper.SingleTableDB db = openTable();
        try {
            Cursor cursor = SQLiteHelper.query(db, null, "id = ? ", new String[]{id}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = readReminder(cursor);
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return item;
    }

    /**
     * Reads the row the cursor is currently on; callers position it first.
     */
    private IMReminder readReminder(Cursor cursor) {
        IMReminder item = new IMReminder();

        String id = cursor.getString(cursor.getColumnIndex("id"));
        item.setId(id);
        String name = cursor.getString(cursor.getColumnIndex("n"));
        item.setName(name);
        String avatar = cursor.getString(cursor.getColumnIndex("a"));
        item.setAvatar(avatar);
        long createTime = cursor.getLong(cursor.getColumnIndex("ct"));
        item.setCreateTime(createTime);

        return item;
    }

    private ContentValues toContentValues(IMReminder user) {
        // Writes all four columns, so an update replaces name, avatar and creation time together.
        ContentValues cv = new ContentValues();
        //唯一标识
        cv.put("id", user.getId());
        cv.put("n", user.getName());
        cv.put("a", user.getAvatar());
        cv.put("ct", user.getCreateTime());

        return cv;
    }
}
