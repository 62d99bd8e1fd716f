/*
 * Persists the current user's conversation list in a per-user SQLite table keyed by conversation
 * id. A visibility flag lets a conversation be hidden without losing its data. switchUser sets the
 * context and table name and must run before the other calls; each method then opens the table,
 * reads or writes, and closes it in finally while holding the store's lock. The peer user or group
 * is stored as JSON in info, and fromCursor rebuilds an IMConversation from a row by its type.
 * Failures are logged and come back as 0 or null.
 */
package com.mob.imsdk.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.chat.IMSDKImpl;
import com.mob.imsdk.model.IMConversation;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMReminder;
import com.mob.imsdk.model.IMUser;
import com.mob.tools.utils.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;

class ConversationStore {

    private String tableName = "m_cv";
    private Context context;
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
        this.tableName = "m_cv" + userId;
        this.userId = userId;
    }

    /**
     * Called for every operation and declares the schema each time, with id as primary, so there
     * is one row per conversation id. ss is 0 for shown rows and -1 for hidden ones, as written by
     * saveInternal and remove.
     */
    private synchronized SQLiteHelper.SingleTableDB openTable() {
        SQLiteHelper.SingleTableDB db = SQLiteHelper.getDatabase(context, tableName);
        // IMConversation中的唯一ID
        db.addField("id", "VARCHAR(64)", true);
        db.setPrimary("id", false);
        // 对方id
        db.addField("oid", "VARCHAR(64)", false);
        // 会话类型，单聊，群聊
        db.addField("tp", "integer", false);
        // 状态（是否隐藏）
        db.addField("ss", "integer", true);
        // 创建的时间/排序的条件
        db.addField("ct", "long", false);
        // 单聊：对方用户信息，群聊：群信息
        db.addField("info", "text", false);
        return db;
    }


    /**
     * 保存
     */
    synchronized long save(IMConversation c, Object info) {
        // Use this for a conversation that must appear. It inserts the row when it is missing and
        // info is non-null, and it sets ss to 0 so a hidden conversation shows again.
        return saveInternal(c, info, false, true);
    }

    /**
     * 覆盖已有会话保存,新会话不执行保存
     */
    synchronized long save(IMConversation c, Object info, boolean override) {
        // With override true this only updates, so a missing row is never inserted. ss is not
        // written on update, so a hidden conversation stays hidden.
        return saveInternal(c, info, override, false);

    }

    /**
     * Returns 0 for a null row, a skipped insert or an error; otherwise it returns the insert or
     * update result. Example: save(c, user) on a new type-2 conversation inserts it with oid set
     * to the user's id and ss 0. save(c, null, true) on a hidden row rewrites id, tp and ct and
     * leaves ss at -1.
     */
    private synchronized long saveInternal(IMConversation row, Object info, boolean override, boolean showForce) {
        if (row == null) {
            return 0;
        }
        SQLiteHelper.SingleTableDB db = openTable();
        ContentValues values = new ContentValues();
        values.put("id", row.getId());
        values.put("tp", row.getType());
        values.put("ct", row.getCreateTime());

        // Without info, neither info nor oid is written, so an update keeps their stored values
        // and a missing row is not inserted.
        if (info != null) {
            values.put("info", IMProtocols.hashon.fromObject(info));
            // 3：群聊，2：单聊
            if (row.getType() == 3) {
                values.put("oid", ((IMGroup) info).getId());
            } else if (row.getType() == 2) {
                values.put("oid", ((IMUser) info).getId());
            } else {
                // 系统提醒
                values.put("oid", row.getId());
            }
        }

        if (showForce) {// 强制显示
            values.put("ss", 0);
        }
        try {
            StringBuilder where = new StringBuilder();
            where.append("id = ? ");
            Cursor cur = SQLiteHelper.query(db, null, where.toString(), new String[]{row.getId()}, null);
            if (cur == null || cur.getCount() == 0) {// 不存在
                if (override || info == null) {// do nothing
                    return 0;
                }
                // A newly inserted row always starts visible, even when showForce is false.
                values.put("ss", 0);
                return SQLiteHelper.insert(db, values);
            } else {// 存在 更新
                return SQLiteHelper.update(db, values, where.toString(), new String[]{row.getId()});
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return 0;
    }

    // 更新会话id
    synchronized long updateId(String oldId, String newId) {
        SQLiteHelper.SingleTableDB db = openTable();
        ContentValues values = new ContentValues();
        values.put("id", newId);
        try {
            StringBuilder where = new StringBuilder();
            where.append("id = ? ");
            return SQLiteHelper.update(db, values, where.toString(), new String[]{oldId});
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return 0;
    }

    /**
     * 隐藏会话，不删除数据
     */
    synchronized long delete(String id) {
        return remove(id, false);
    }

    /**
     * removeData为true时删除数据，否则不删除数据 但下次查询不显示
     */
    synchronized long remove(String id, boolean removeData) {
        SQLiteHelper.SingleTableDB db = openTable();
        try {
            // 不需要保留
            if (removeData) {
                StringBuilder where = new StringBuilder();
                where.append("id = ? ");
                // Deletes the row outright. getById and findIdByOid still find hidden rows, but
                // not deleted ones.
                return SQLiteHelper.delete(db, where.toString(), new String[]{id});
            }
            ContentValues values = new ContentValues();
            values.put("ss", -1);
            StringBuilder where = new StringBuilder();
            where.append("id = ? ");
            return SQLiteHelper.update(db, values, where.toString(), new String[]{id});
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return 0;
    }


    /**
     * 查询所有显示的会话，按创建时间倒序
     */
    synchronized List<IMConversation> getAll() {
        SQLiteHelper.SingleTableDB db = openTable();
        try {
            StringBuilder where = new StringBuilder();
            where.append("ss");
            where.append("= 0");
            StringBuilder order = new StringBuilder();
            order.append("ct").append(" desc");
            Cursor cur = SQLiteHelper.query(db, null, where.toString(), null, order.toString());

            if (cur != null && cur.getCount() > 0) {
                List<IMConversation> sessionList = new ArrayList<IMConversation>();
                cur.moveToFirst();
                do {
                    IMConversation n = fromCursor(cur);
                    sessionList.add(n);
                } while (cur.moveToNext());
                return sessionList;
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return null;
    }

    /**
     * 根据ID查询会话详情
     */
    synchronized IMConversation getById(String id) {
        SQLiteHelper.SingleTableDB db = openTable();
        try {
            StringBuilder where = new StringBuilder();
            where.append("id = ? ");
            Cursor cur = SQLiteHelper.query(db, null, where.toString(), new String[]{id}, null);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                return fromCursor(cur);
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return null;
    }

    /**
     * Finds a conversation id by peer id and session type, hidden rows included; when several rows
     * match, the first row returned wins. sessionType is written into the where clause as an int,
     * and only oid is bound.
     */
    synchronized String findIdByOid(String oid, int sessionType) {
        SQLiteHelper.SingleTableDB db = openTable();
        try {
            StringBuilder where = new StringBuilder();
            where.append("tp = ").append(sessionType).append(" and ");
            where.append("oid").append(" = ? ");
            Cursor cur = SQLiteHelper.query(db, new String[]{"id"}, where.toString(), new String[]{oid}, null);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                return cur.getString(cur.getColumnIndex("id"));
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return null;
    }

    /**
     * Fills in info by type: an IMGroup for 3, an IMUser for 2 and an IMReminder for 1. Any other
     * type, or empty info, leaves all three unset. oid and ss are not read back.
     */
    private IMConversation fromCursor(Cursor cur) {
        String id = cur.getString(cur.getColumnIndex("id"));
        int type = cur.getInt(cur.getColumnIndex("tp"));
        long time = cur.getLong(cur.getColumnIndex("ct"));
        String info = cur.getString(cur.getColumnIndex("info"));
        IMConversation s = new IMConversation();
        s.setId(id);
        s.setType(type);
        if (!TextUtils.isEmpty(info)) {
            // 会话类型 对应内容：3 群聊，2 单聊，1 系统提醒
            if (type == 3) {
                s.setGroupInfo(IMProtocols.hashon.fromJson(info, IMGroup.class));
            } else if (type == 2) {
                s.setOtherInfo(IMProtocols.hashon.fromJson(info, IMUser.class));
            } else if (type == 1) {
                s.setReminderInfo(IMProtocols.hashon.fromJson(info, IMReminder.class));
            }
        }
        s.setCreateTime(time);
        return s;
    }
}
