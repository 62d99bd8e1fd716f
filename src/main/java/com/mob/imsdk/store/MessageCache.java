/*
 * Stores each user's chat messages in that user's own SQLite table and maps rows to IMMessage
 * objects and back. setUser must run first, because it sets the Context and the table name that
 * every later call uses. Each data method opens the current table through openTable, runs one
 * query, insert, update or delete, logs and swallows any Throwable, and closes the table before it
 * returns. Rows become messages through readMessage, and messages become rows through buildValues.
 * The rdt column holds read state: readMessage treats only a positive rdt as read, while the
 * unread counts and mark-read updates select rows where rdt is 0, and some of them also -1. All
 * non-private methods are synchronized on the instance, so calls run one at a time.
 */
package com.mob.imsdk.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.biz.UserStore;
import com.mob.imsdk.chat.GroupManagerImpl;
import com.mob.imsdk.chat.IMHelper;
import com.mob.imsdk.chat.IMSDKImpl;
import com.mob.imsdk.model.IMMessage;
import com.mob.tools.utils.SQLiteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 消息缓存处理类
 */
class MessageCache {

    /**
     * Table used by every data method; it is "m_ms" until setUser replaces it with "m_ms" followed
     * by the user id.
     */
    private String tableName = "m_ms";
    private Context context;
    /**
     * Null until the first setUser, which compares each new id against it to tell a first login
     * from a switch.
     */
    private String userId;

    /**
     * With a null id, Java string concatenation gives "m_msnull", and that is the table
     * migrateLegacyMessages reads from.
     */
    private String buildTableName(String userId) {
        return "m_ms" + userId;
    }

    synchronized void setUser(Context context, String toUserId) {
        this.context = context;
        // The name changes before the branches below, so migrateLegacyMessages writes into the new
        // user's table, while the delete builds the previous user's name from userId.
        this.tableName = buildTableName(toUserId);
        // The first non-empty user after startup pulls in rows from the user-less table. A later
        // switch to a different user instead wipes the previous user's table, and only while the
        // SDK keeps one user only.
        if (this.userId == null && !TextUtils.isEmpty(toUserId)) {
            //从旧的表里加载消息
            migrateLegacyMessages(context);
        } else if (this.userId != null && !TextUtils.isEmpty(toUserId) && !userId.equals(toUserId)) {
            if (IMSDKImpl.isOnlySaveOneUserInfo()) {
                //删除旧数据
                SQLiteHelper.SingleTableDB old = openTable(buildTableName(userId));
                try {
                    SQLiteHelper.delete(old, null, null);
                } catch (Throwable t) {
                    ImLog.getInstance().d(t);
                } finally {
                    SQLiteHelper.close(old);
                }
            }
        }
        // Assigned after the branches so they can still compare against the previous id; the new
        // id is stored even when it is empty.
        this.userId = toUserId;
    }

    /**
     * Returns a handle for the named table with all message columns declared on it and id set as
     * primary key. The columns are declared again on every open. The caller closes the handle,
     * always in a finally block.
     */
    private synchronized SQLiteHelper.SingleTableDB openTable(String tableName) {
        SQLiteHelper.SingleTableDB st = SQLiteHelper.getDatabase(context, tableName);
        st.addField("cid", "VARCHAR(64)", true);
        st.addField("id", "VARCHAR(64)", true);
        st.setPrimary("id", false);
        st.addField("tp", "integer", false);
        st.addField("f", "VARCHAR(512)", false);
        st.addField("t", "VARCHAR(512)", false);
        st.addField("ac", "text", false);
        st.addField("bd", "text", false);
        st.addField("ct", "long", false);
        st.addField("rdt", "long", false);
        st.addField("st", "integer", false);

        //指定类型预警消息额外属性
        st.addField("wd", "text", false);
        return st;
    }

    /**
     * Works in two phases. First it reads every row of the user-less table in ascending ct order
     * and then clears that table. Second, it inserts those rows into the current table, but only
     * if that table has no rows. When the current table already holds messages, the old rows are
     * lost, because the first phase has already deleted them. A message that was read gets the
     * current time as rdt and any other gets 0, so the old read time is not kept.
     */
    private void migrateLegacyMessages(Context context) {
        List<IMMessage> imMessages = null;

        SQLiteHelper.SingleTableDB old = openTable(buildTableName(null));
        try {
            Cursor cursor = SQLiteHelper.query(old, null, null, null, "ct asc");
            if (cursor != null && cursor.getCount() > 0) {
                imMessages = new ArrayList<IMMessage>();
                cursor.moveToFirst();
                do {
                    imMessages.add(readMessage(cursor));
                } while (cursor.moveToNext());

                //清空旧消息
                SQLiteHelper.delete(old, null, null);
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(old);
        }
        // Nothing was read, or reading failed before the list was created, so the new table is not
        // opened.
        if (imMessages == null || imMessages.isEmpty()) {
            return;
        }

        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            Cursor cursor = SQLiteHelper.query(db, null, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                //只有在表为空的时候才保存消息
                for (IMMessage message : imMessages) {
                    ContentValues cv = toContentValues(message, message.isRead() ? System.currentTimeMillis() : 0);
                    // Each insert has its own try, so one failing row does not stop the rest.
                    try {
                        SQLiteHelper.insert(db, cv);
                    } catch (Throwable t) {
                        ImLog.getInstance().d(t);
                    }
                }
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
    }

    /**
     * 根据会话id查询消息
     */
    synchronized List<IMMessage> queryMessagesBefore(String conversationId, int count, long time) {
        // Returns up to count messages of the conversation, newest first, created strictly before
        // time. It returns null rather than an empty list when nothing matches or the query fails.
        List<IMMessage> list = null;

        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            // time and count are numbers written into the SQL text; only the conversation id is a
            // bind argument. Example: count 20 and time 1000 select rows with ct < 1000 in
            // descending ct and keep the first 20.
            String selection = "cid = ? and ct < " + time;
            // A time of 0 removes the time bound, so the call returns the latest count messages.
            if (time == 0) {
                selection = "cid = ? ";
            }
            //按时间降序取N条
            Cursor cursor = SQLiteHelper.query(db, null, selection, new String[]{conversationId}, "ct desc  limit " + count);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<IMMessage>();
                cursor.moveToFirst();
                do {
                    list.add(readMessage(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return list;
    }

    /**
     * 根据会话id查询最后一条消息
     */
    synchronized IMMessage getLastMessage(String conversationId) {
        // Returns the newest message of the conversation by ct, or null when it has none or the
        // query fails.
        IMMessage message = null;

        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            //按时间降序取1条
            Cursor cursor = SQLiteHelper.query(db, null, "cid = ? ", new String[]{conversationId}, "ct desc limit 1");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                message = readMessage(cursor);
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }

        return message;
    }

    /**
     * 分页查询某个会话内的消息,时间降序
     *
     * @param pageSize       分页大小
     * @param pageIndex      页码 0或1为第一页
     */
    synchronized List<IMMessage> queryMessagesPage(String conversationId, int pageSize, int pageIndex) {
        // Pages are counted from 1, and 0 or a negative index is treated as page 1. The result is
        // null rather than empty when the page has no rows.
        List<IMMessage> list = null;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            if (pageIndex <= 0)
                pageIndex = 1;
            // Turns the page number into a 0-based offset. Example: pageSize 20 and pageIndex 3
            // give offset 20 * 2 = 40, so rows 41 to 60 in descending ct.
            pageIndex--;
            //按时间降序排序
            Cursor cursor = SQLiteHelper.query(db, null, "cid = ? ", new String[]{conversationId}, "ct desc  limit " + pageSize + " offset " + pageSize * pageIndex);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<IMMessage>();
                cursor.moveToFirst();
                do {
                    list.add(readMessage(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return list;
    }

    /**
     * 保存消息
     */
    synchronized long saveMessage(IMMessage message, long time) {
        // Inserts without checking whether the id already exists. Returns the insert result, or 0
        // when the insert throws.
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        //部分预警消息直接记为已读
        if (message.getType() == 5) {
            if (message.getWarnData() == null) {
                time = System.currentTimeMillis();
            } else {
                if (message.getWarnData().getType() == 2)
                    time = System.currentTimeMillis();
            }
        }else{
            UserStore.setLastMsgTime(message.getCreateTime());
        }
        ContentValues cv = toContentValues(message, time);
        try {
            return SQLiteHelper.insert(db, cv);
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return 0;
    }

    /**
     * 保存或更新某消息ID的消息
     *
     * @param basicOnly 为true时只写入基础字段
     */
    synchronized long saveOrUpdateMessage(String localId, IMMessage message, boolean basicOnly) {
        // Looks the row up by localId first, in its own open and close of the table. It then
        // inserts when no row is found and updates the row under localId when one is. An empty
        // localId counts as not found, so the message is inserted. Returns the insert or update
        // result, or 0 when it throws.
        IMMessage msg = findMessageById(localId);
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        // Unless basicOnly limits the values to the basic columns, the row is written with the
        // current time as read time.
        ContentValues cv = buildValues(message, System.currentTimeMillis(), basicOnly);
        if (msg == null) {
            try {
                return SQLiteHelper.insert(db, cv);
            } catch (Throwable t) {
                ImLog.getInstance().d(t);
            } finally {
                SQLiteHelper.close(db);
            }
            return 0;
        }

        try {
            // The values include the message's own id, so the row found under localId takes on
            // message.getId().
            return SQLiteHelper.update(db, cv, "id = ? ", new String[]{localId});
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return 0;
    }

    /**
     * 根据id查找消息
     */
    synchronized IMMessage getMessageById(String id) {
        // Unlike findMessageById, this runs the query even for an empty id.
        IMMessage message = null;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            Cursor cursor = SQLiteHelper.query(db, null, "id = ? ", new String[]{id}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                message = readMessage(cursor);
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return message;
    }

    /**
     * 把所有状态为2的消息改为状态1
     */
    synchronized long markAllSendingFailed() {
        // Works across all conversations in the table. Returns the update result, or 0 when the
        // update throws.
        ContentValues cv = new ContentValues();
        cv.put("st", 1);
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            return SQLiteHelper.update(db, cv, "st = 2", null);
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return 0;
    }

    /**
     * 把消息状态改为1
     */
    synchronized long markFailed(String msgId) {
        ContentValues cv = new ContentValues();
        cv.put("st", 1);
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            // Changes only the st column of the row with this id; every other column stays as it
            // is.
            return SQLiteHelper.update(db, cv, "id = ? ", new String[]{msgId});
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return 0;
    }

    /**
     * 删除一条消息
     */
    synchronized int deleteMessage(String id) {
        int res = 0;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            res = SQLiteHelper.delete(db, "id = ? ", new String[]{id});
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return res;
    }

    /**
     * 查询未读消息数
     */
    synchronized int countUnread() {
        // Counts by fetching the rows and taking the cursor size. Only rdt 0 counts here, so rows
        // at -1 are left out, whereas countUnreadInConversation counts them.
        int count = 0;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            Cursor cursor = SQLiteHelper.query(db, null, "rdt = 0", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return count;
    }

    /**
     * 查询某会话未读消息数
     */
    synchronized int countUnreadInConversation(String conversationId) {
        int count = 0;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            // Counts rows where rdt is either 0 or -1.
            Cursor cursor = SQLiteHelper.query(db, null, "rdt in (0, -1) and cid = ? ", new String[]{conversationId}, null);
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return count;
    }

    /**
     * 查询某些会话未读消息数
     */
    synchronized int countUnreadInConversations(String[] conversationIds) {
        // A null or empty array returns 0 without opening the table.
        if (conversationIds == null || conversationIds.length < 1)
            return 0;

        int count = 0;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            // Builds one placeholder per id, so three ids give "(?,?,?)" and each id is bound
            // rather than written into the SQL. As in countUnread, only rdt 0 counts.
            StringBuffer ids = new StringBuffer();
            ids.append("(");
            ids.append("?");
            for (int i = 1; i < conversationIds.length; i++) {
                ids.append(",");
                ids.append("?");
            }
            ids.append(")");
            Cursor cursor = SQLiteHelper.query(db, null, "rdt = 0 and cid in " + ids.toString().trim(), conversationIds, null);
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return count;
    }

    /**
     * 更新某个会话/群组的所有消息阅读状态
     */
    synchronized long updateReadFlag(String id, int conversationType, boolean isRead) {
        // For conversationType 3 it matches the t column against id, and for every other type the
        // f column.
        long count = 0;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        ContentValues contentValues = new ContentValues();
        // Moves rdt only between 0 and -1. With isRead true, rows at 0 become -1; with false, rows
        // at -1 become 0. Rows with a positive read time are never touched. Because readMessage
        // treats only a positive rdt as read, a row at -1 still loads as unread.
        contentValues.put("rdt", isRead?-1:0);
        try {
            count = SQLiteHelper.update(db, contentValues, (conversationType == 3 ? "t" : "f") + " = ? and " + "rdt" + " = " + (isRead?0:-1), new String[]{id});
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return count;
    }

    /**
     * 将消息设置为已读
     */
    synchronized long markRead(String messageId) {
        // Loads the message and rewrites every column from it, with the current time as rdt. The
        // where clause limits the write to rows still at 0 or -1, so a message that was already
        // read keeps its first read time. A missing message or an empty id returns 0.
        long count = 0;
        SQLiteHelper.SingleTableDB db = openTable(tableName);

        IMMessage message = findMessageById(messageId);
        if (message == null) {
            // The table was opened above, so it is closed here before the early return.
            SQLiteHelper.close(db);
            return count;
        }

        ContentValues contentValues = toContentValues(message, System.currentTimeMillis());

        try {
            count = SQLiteHelper.update(db, contentValues, "id = ? and rdt in (0, -1)", new String[]{messageId});
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return count;
    }


    /**
     * 将某个会话内的所有未读消息设置为已读
     */
    synchronized long markConversationRead(String conversationId) {
        long count = 0;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        ContentValues contentValues = new ContentValues();
        // Every matched row gets the same current time. Only rows at 0 or -1 are changed, so
        // earlier read times stay.
        contentValues.put("rdt", System.currentTimeMillis());
        try {
            count = SQLiteHelper.update(db, contentValues, "cid = ? and rdt in (0, -1)", new String[]{conversationId});
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return count;
    }

    /**
     * 将所有会话内的所有消息设置为已读
     */
    synchronized long markAllRead() {
        long count = 0;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        ContentValues contentValues = new ContentValues();
        // Works like markConversationRead, but over every conversation in the table.
        contentValues.put("rdt", System.currentTimeMillis());
        try {
            count = SQLiteHelper.update(db, contentValues, "rdt in (0, -1)", null);
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return count;
    }

    /**
     * 删除某个会话
     */
    synchronized long deleteConversation(String conversationId) {
        long count = 0;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            count = SQLiteHelper.delete(db, "cid = ? ", new String[]{conversationId});
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return count;
    }

    /**
     * 更新会话id, 将会话from的所有消息转移到会话to
     */
    synchronized long changeConversationId(String from, String to) {
        long count = 0;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            ContentValues contentValues = new ContentValues();
            // Only cid changes; ids and all other columns stay, so the rows appear under the new
            // conversation id in every later query.
            contentValues.put("cid", to);
            count = SQLiteHelper.update(db, contentValues, "cid = ? ", new String[]{from});
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return count;
    }

    /**
     * 从指针读取出消息
     */
    private IMMessage readMessage(Cursor cursor) {
        // Reads the row the cursor is currently on without moving it; callers position the cursor
        // first.
        IMMessage msg = new IMMessage();
        String cid = cursor.getString(cursor.getColumnIndex("cid"));
        int type = cursor.getInt(cursor.getColumnIndex("tp"));
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String from = cursor.getString(cursor.getColumnIndex("f"));
        String to = cursor.getString(cursor.getColumnIndex("t"));
        String attachJson = cursor.getString(cursor.getColumnIndex("ac"));
        String body = cursor.getString(cursor.getColumnIndex("bd"));
        long time = cursor.getLong(cursor.getColumnIndex("ct"));
        long rdt = cursor.getLong(cursor.getColumnIndex("rdt"));
        int status = cursor.getInt(cursor.getColumnIndex("st"));
        String warnJson = cursor.getString(cursor.getColumnIndex("wd"));

        msg.setConversationId(cid);
        msg.setType(type);
        msg.setId(id);
        msg.setTo(to);
        msg.setFrom(from);
        msg.setStatus(status);
        // ac and wd hold JSON that buildValues wrote with the same hashon. When a column is empty,
        // the attach or warn data stays unset.
        if (!TextUtils.isEmpty(attachJson)) {
            IMMessage.Attach attach = IMProtocols.hashon.fromJson(attachJson, IMMessage.Attach.class);
            msg.setAttach(attach);
        }
        if (!TextUtils.isEmpty(warnJson)) {
            IMMessage.WarnData warnData = IMProtocols.hashon.fromJson(warnJson, IMMessage.WarnData.class);
            // Depending on the warn data type, entries inside data are replaced in place by parsed
            // objects. Type 2 gets its group entry parsed through GroupManagerImpl. Types 3 to 11
            // get their user entries parsed through IMHelper.parseIMUser: user, owner, inviter,
            // oldOwner or newOwner, and each item of a users list. A null or empty users list is
            // left as stored, and any other type keeps its raw maps.
            if (warnData != null && warnData.getData() != null){
                HashMap<String,Object> data = warnData.getData();
                if(warnData.getType() == 2){
                    HashMap<String,Object> group = (HashMap<String,Object>) data.get("group");
                    data.put("group", GroupManagerImpl.parseGroupCaching(group,false));
                }else if(warnData.getType() == 8){
                    HashMap<String,Object> inviter = (HashMap<String,Object>) data.get("inviter");
                    data.put("inviter",IMHelper.parseIMUser(inviter));

                    ArrayList<HashMap<String,Object>> users = (ArrayList<HashMap<String,Object>>) data.get("users");
                    if(users != null && users.size() > 0){
                        ArrayList<Object> target = new ArrayList<Object>();
                        for(HashMap<String,Object> userMap : users){
                            target.add(IMHelper.parseIMUser(userMap));
                        }
                        data.put("users",target);
                    }
                }else if(warnData.getType() == 7){
                    HashMap<String,Object> user = (HashMap<String,Object>) data.get("user");
                    data.put("user",IMHelper.parseIMUser(user));
                }else if(warnData.getType() == 9){
                    HashMap<String,Object> user = (HashMap<String,Object>) data.get("user");
                    data.put("user",IMHelper.parseIMUser(user));
                }else if(warnData.getType() == 10){
                    HashMap<String,Object> owner = (HashMap<String,Object>) data.get("owner");
                    data.put("owner",IMHelper.parseIMUser(owner));

                    ArrayList<HashMap<String,Object>> users = (ArrayList<HashMap<String,Object>>) data.get("users");
                    if(users != null && users.size() > 0){
                        ArrayList<Object> target = new ArrayList<Object>();
                        for(HashMap<String,Object> userMap : users){
                            target.add(IMHelper.parseIMUser(userMap));
                        }
                        data.put("users",target);
                    }
                }else if(warnData.getType() == 3){
                    HashMap<String,Object> user = (HashMap<String,Object>) data.get("user");
                    data.put("user",IMHelper.parseIMUser(user));
                }else if(warnData.getType() == 4){
                    HashMap<String,Object> user = (HashMap<String,Object>) data.get("user");
                    data.put("user",IMHelper.parseIMUser(user));
                }else if (warnData.getType() == 5){
                    HashMap<String,Object> oldOwner = (HashMap<String,Object>) data.get("oldOwner");
                    data.put("oldOwner",IMHelper.parseIMUser(oldOwner));

                    HashMap<String,Object> newOwner = (HashMap<String,Object>) data.get("newOwner");
                    data.put("newOwner",IMHelper.parseIMUser(newOwner));
                }else if(warnData.getType() == 6){
                    HashMap<String,Object> owner = (HashMap<String,Object>) data.get("owner");
                    data.put("owner",IMHelper.parseIMUser(owner));
                }else if (warnData.getType() == 11){
                    HashMap<String,Object> owner = (HashMap<String,Object>) data.get("owner");
                    data.put("owner",IMHelper.parseIMUser(owner));
                }
            }
            msg.setWarnData(warnData);
        }

        msg.setBody(body);
        msg.setCreateTime(time);
        //rdt大于0即为已读
        msg.setRead(rdt > 0);

        //尝试填充from_user_info
        if (msg.getType() == 3 || msg.getType() == 2) {
            msg.setFromUserInfo(ImDataManager.getUserInfo(msg.getFrom()));
        }
        return msg;
    }

    /**
     * 根据id查找消息
     */
    private IMMessage findMessageById(String localId) {
        // Returns null for a null or empty id without opening the table. It opens and closes its
        // own handle even when called from markRead, where the caller already holds one.
        if (TextUtils.isEmpty(localId))
            return null;
        IMMessage message = null;
        SQLiteHelper.SingleTableDB db = openTable(tableName);
        try {
            Cursor cursor = SQLiteHelper.query(db, null, "id = ? ", new String[]{localId}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                message = readMessage(cursor);
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        } finally {
            SQLiteHelper.close(db);
        }
        return message;
    }

    /**
     * 打包消息数据
     *
     * @param read    阅读时间
     */
    private ContentValues toContentValues(IMMessage message, long read) {
        // Always builds the full row, never the basic-only form.
        return buildValues(message, read, false);
    }

    /**
     * 打包消息数据
     *
     * @param message 消息
     * @param rdt     阅读时间
     * @param basicOnly    为true时只写入基础字段
     */
    private ContentValues buildValues(IMMessage message, long rdt, boolean basicOnly) {
        ContentValues cv = new ContentValues();
        int type = message.getType();
        //唯一标识
        cv.put("cid", message.getConversationId());
        cv.put("id", message.getId());
        //消息类型
        cv.put("tp", type);
        cv.put("f", message.getFrom());
        cv.put("t", message.getTo());
        cv.put("st", message.getStatus());
        // ct is written here only when positive, so an update with basicOnly set keeps the stored
        // creation time when the message has none.
        if (message.getCreateTime() > 0)
            cv.put("ct", message.getCreateTime());

        // With basicOnly set, rdt, ac, bd and wd are left out, so an update keeps their stored values
        // and an insert leaves them empty.
        if (basicOnly)
            return cv;

        // A message without a time gets the current one, on the caller's object and in this row.
        if (message.getCreateTime() == 0) {
            message.setCreateTime(System.currentTimeMillis());
            cv.put("ct", message.getCreateTime());
        }
        cv.put("rdt", rdt);
        IMMessage.Attach attach = message.getAttach();
        if (attach != null) {
            // Attach and warn data are stored as JSON, which readMessage parses back with the same
            // hashon.
            cv.put("ac", IMProtocols.hashon.fromObject(attach));
        }
        // An empty body is not written, so an update keeps the stored bd and an insert leaves it
        // unset.
        if (!TextUtils.isEmpty(message.getBody()))
            cv.put("bd", message.getBody());

        IMMessage.WarnData warnData = message.getWarnData();
        if(warnData != null){
            cv.put("wd", IMProtocols.hashon.fromObject(warnData));
        }

        return cv;
    }

}
