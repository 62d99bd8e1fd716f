/*
 * Acts as a static front over seven per-user stores: conversations, messages, groups, users,
 * do-not-disturb settings, blacklist and reminders. The stores are created once in the static
 * initializer and shared by every method. init binds every store to a client id and records it as
 * currentUserId. Most other methods first call ensureInit, which rebinds the stores to
 * currentUserId while the initialized flag is still set. Message saves go through
 * obtainConversation, which settles the message's conversation id and saves a matching
 * conversation row; conversation types 1, 2 and 3 select reminder, one-to-one user and group data
 * throughout.
 */
package com.mob.imsdk.store;

import android.content.Context;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.model.IMConversation;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMMessage;
import com.mob.imsdk.model.IMReminder;
import com.mob.imsdk.model.IMUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImDataManager {

    /**
     * Each store field is assigned only in the static block; switching users calls the store's own
     * switch or set method instead of replacing the object.
     */
    private static ConversationStore conversationStore;
    private static MessageCache messageStore;
    private static GroupStore groupStore;
    private static UserCache userStore;
    private static DisturbStore disturbStore;
    private static BlacklistStore blacklistStore;
    private static ReminderCache reminderStore;
    /**
     * Client whose data the stores are bound to. While it is empty, saveConversation and
     * saveConversationForce return 0 without saving. It also decides which id comes first in a
     * one-to-one conversation id.
     */
    private static String currentUserId;

    /**
     * True means the stores still have to be bound by ensureInitOnce. Because it starts true, the
     * first ensureInit before init binds the stores to whatever currentUserId holds then.
     */
    private static boolean initialized = true;
    static {
        conversationStore = new ConversationStore();
        messageStore = new MessageCache();
        groupStore = new GroupStore();
        userStore = new UserCache();
        disturbStore = new DisturbStore();
        blacklistStore = new BlacklistStore();
        reminderStore = new ReminderCache();
    }

    /**
     * Every store is switched to the new client before currentUserId changes. Pending messages are
     * marked failed last, once the new user's message store is active.
     */
    public static synchronized void init(Context context, String clientId) {
        // Clearing the flag first stops ensureInitOnce from rebinding the stores on later calls,
        // so they stay on this client.
        initialized = false;
        conversationStore.switchUser(context, clientId);
        messageStore.setUser(context, clientId);
        groupStore.switchUser(context, clientId);
        reminderStore.setUser(context, clientId);
        disturbStore.switchUser(context, clientId);
        blacklistStore.switchUser(context, clientId);
        // The user cache takes only the context, not the client id, unlike the other stores.
        userStore.init(context);
        currentUserId = clientId;
        markSendingFailed();
    }

    private static boolean ensureInit() {
        return ensureInitOnce(true);
    }
    
    /**
     * When the flag is set, clears it and binds every store to currentUserId using the SDK's
     * application context. Every path returns true.
     */
    private static boolean ensureInitOnce(boolean waitInitial) {
        if (initialized) {
            synchronized (ImDataManager.class) {
                initialized = false;
                conversationStore.switchUser(MobSDK.getContext(), currentUserId);
                messageStore.setUser(MobSDK.getContext(), currentUserId);
                groupStore.switchUser(MobSDK.getContext(), currentUserId);
                reminderStore.setUser(MobSDK.getContext(), currentUserId);
                disturbStore.switchUser(MobSDK.getContext(), currentUserId);
                blacklistStore.switchUser(MobSDK.getContext(), currentUserId);
                userStore.init(MobSDK.getContext());
            }
        }
        return true;
    }

    /**
     * Picks the data saved with the conversation by its type: 2 takes the other user, 3 the group
     * and 1 the reminder; any other type saves with null data. Returns the conversation store's
     * result.
     */
    public static long saveConversation(IMConversation con) {
        if (TextUtils.isEmpty(currentUserId)) {
            return 0;
        }
        Object data = null;
        if (con.getType() == 2) {
            data = con.getOtherInfo();
        } else if (con.getType() == 3) {
            data = con.getGroupInfo();
        } else if (con.getType() == 1) {
            data = con.getReminderInfo();
        }
        return conversationStore.save(con, data);
    }

    /**
     * Same data selection as saveConversation, but passes true as the third argument of the
     * conversation store's save.
     */
    public static long saveConversationForce(IMConversation con) {
        if (TextUtils.isEmpty(currentUserId)) {
            return 0;
        }
        Object data = null;
        if (con.getType() == 2) {
            data = con.getOtherInfo();
        } else if (con.getType() == 3) {
            data = con.getGroupInfo();
        } else if (con.getType() == 1) {
            data = con.getReminderInfo();
        }
        return conversationStore.save(con, data, true);
    }

    /**
     * Loads all conversations and swaps each one's attached group, user or reminder for the stored
     * record with the same id. The attached copy is kept when no stored record is found.
     */
    public static List<IMConversation> getConversations() {
        ensureInit();
        List<IMConversation> ret = conversationStore.getAll();
        if (ret != null && ret.size() > 0) {
            for (IMConversation conv : ret) {
                if (conv.getType() == 3) {
                    IMGroup temp = conv.getGroupInfo();
                    if (temp != null) {
                        IMGroup group = getGroup(temp.getId());
                        if (group != null) {
                            // Group members are dropped before the group is attached, so listed
                            // conversations carry only group details.
                            group.setMemberList(null);
                            conv.setGroupInfo(group);
                        }
                    }
                } else if (conv.getType() == 2) {
                    IMUser temp = conv.getOtherInfo();
                    if (temp != null) {
                        IMUser userInfo = getUserInfo(temp.getId());
                        if (userInfo != null) {
                            conv.setOtherInfo(userInfo);
                        }
                    }
                } else if (conv.getType() == 1) {
                    IMReminder temp = conv.getReminderInfo();
                    if (temp != null) {
                        IMReminder reminder = getReminder(temp.getId());
                        if (reminder != null) {
                            conv.setReminderInfo(reminder);
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Reads the message store without calling ensureInit, so it uses whichever user the store is
     * currently bound to.
     */
    public static IMMessage getLastMessage(String conversationId) {
        return messageStore.getLastMessage(conversationId);
    }

    /**
     * Resolves the conversation id from the target and type. Reports success only when the store's
     * delete returns a positive value.
     */
    public static boolean deleteConversation(String chatId, int comeFrom) {
        if (ensureInitOnce(false)) {
            long id = conversationStore.delete(getConversationId(chatId, comeFrom));
            return id > 0;
        }
        return false;
    }

    public static List<IMMessage> getMessages(String chatId, int comeFrom, int pageSize, int pageNumber) {
        ensureInit();

        String conversationId = getConversationId(chatId, comeFrom);
        return messageStore.queryMessagesPage(conversationId, pageSize, pageNumber);
    }

    public static List<IMMessage> getMessagesByTime(String chatId, int comeFrom, int pageSize, long timestamp) {
        ensureInit();

        String conversationId = getConversationId(chatId, comeFrom);
        return messageStore.queryMessagesBefore(conversationId, pageSize, timestamp);
    }

    /**
     * With isConversation true, counts unread messages only in existing conversations, using their
     * non-empty ids; no conversations gives 0 without querying messages. With false, counts unread
     * messages across the whole message store.
     */
    public static int getUnreadCount(boolean isConversation) {
        if (ensureInitOnce(false)) {
            if (isConversation) {
                List<IMConversation> conversations = conversationStore.getAll();
                if (conversations == null || conversations.isEmpty()) {
                    return 0;
                }

                List<String> ids = new ArrayList<String>();
                for (IMConversation temp : conversations) {
                    if (temp != null && !TextUtils.isEmpty(temp.getId())) {
                        ids.add(temp.getId());
                    }
                }

                return messageStore.countUnreadInConversations(ids.toArray(new String[0]));
            } else {
                return messageStore.countUnread();
            }
        }

        return 0;
    }

    /**
     * Goes through getConversationId, so a target with no stored conversation still gets a built
     * id. For example, type 3 with group g1 counts unread messages in conversation g1.
     */
    public static int getConversationUnreadCount(String chatId, int comeFrom) {
        String conversationId = getConversationId(chatId, comeFrom);
        return getUnreadCountById(conversationId);
    }

    public static int getUnreadCountById(String conversationId) {
        if (ensureInitOnce(false)) {
            return messageStore.countUnreadInConversation(conversationId);
        }

        return 0;
    }

    public static IMMessage getMessageDetail(String messageId) {
        ensureInit();
        return messageStore.getMessageById(messageId);
    }

    /**
     * obtainConversation runs first, so the message's conversation id is set and the conversation
     * row exists before the message is stored. Passing false treats the message as received,
     * making the sender the peer. The message is saved with value -1 when that conversation has
     * do-not-disturb on, otherwise with 0.
     */
    public static synchronized long saveMessage(IMMessage message) {
        ensureInit();
        IMConversation conversation = obtainConversation(message, false);
        long value = 0;
        if (conversation != null && isDisturb(conversation)) {
            value = -1;
        }
        return messageStore.saveMessage(message, value);
    }

    public static synchronized long saveMessageTo(String messageId, IMMessage message) {
        return saveMessageWithFlag(messageId, message, false);
    }

    /**
     * Treats the message as sent (send true), so the peer of a one-to-one message is its
     * recipient. basicOnly is passed to the store unchanged; saveMessageTo is this call with
     * basicOnly false.
     */
    public static synchronized long saveMessageWithFlag(String messageId, IMMessage message, boolean basicOnly) {
        ensureInit();
        obtainConversation(message, true);
        return messageStore.saveOrUpdateMessage(messageId, message, basicOnly);
    }

    public static synchronized boolean markMessageFailed(String messageId) {
        // True when marking the message failed changed at least one row.
        return messageStore.markFailed(messageId) > 0;
    }

    private static long markSendingFailed() {
        return messageStore.markAllSendingFailed();
    }

    /**
     * Prefers an id already stored for this target and type, and builds one only when none is
     * found. Example: with current user u1, target u2, type 2 and nothing stored, the result is
     * u1u2.
     */
    private static synchronized String getConversationId(String targetId, int type) {
        String id = conversationStore.findIdByOid(targetId, type);
        if (TextUtils.isEmpty(id)) {
            id = buildConversationId(type, currentUserId, targetId);
        }
        return id;
    }

    /**
     * Decides the conversation a message belongs to and writes that id back into the message. For
     * types 1, 2 and 3 it saves a conversation row built from the message; other types only look
     * up the existing conversation. send says whether the current user sent the message, which
     * picks the peer for type 2.
     */
    private static synchronized IMConversation obtainConversation(IMMessage message, boolean send) {
        String chatId = message.getConversationId();
        int comeFrom = -1;
        switch (message.getType()) {
        case 1:
            comeFrom = 1;
            break;
        case 2:
            comeFrom = 2;
            // cid is the same for both directions. With current user u1, a message from u1 to u2
            // gives from + to, u1u2. A message from u2 to u1 gives to + from, also u1u2.
            String cid = buildConversationId(comeFrom, message.getFrom(), message.getTo());
            // When the message already carries an id that differs from cid, the conversation store
            // and the message store are both given cid and the carried id, and chatId keeps the
            // carried id.
            if (!TextUtils.isEmpty(chatId) && !chatId.equals(cid)) {
                conversationStore.updateId(cid, message.getConversationId());
                messageStore.changeConversationId(cid, message.getConversationId());
            } else {
                // Otherwise the peer is looked up: the recipient when sending, the sender when
                // receiving. cid is used if the lookup gives nothing.
                if (send) {
                    chatId = getConversationId(message.getTo(), comeFrom);
                } else {
                    chatId = getConversationId(message.getFrom(), comeFrom);
                }
                if (TextUtils.isEmpty(chatId)) {
                    chatId = cid;
                }

            }
            break;
        case 3:
            comeFrom = 3;
            break;
        default:
            // do nothing
            break;
        }
        // Types 1 and 3, and unknown types, with no carried id fall back to the recipient id. This
        // matches what buildConversationId returns for any type other than 2.
        if (TextUtils.isEmpty(chatId)) {
            chatId = message.getTo();
        }
        message.setConversationId(chatId);

        // The new row starts with disturb false and the message's create time.
        // conversationStore.save gets the matching user, group or reminder, or null when none is
        // found.
        if (comeFrom != -1) {
            IMConversation conversation = new IMConversation();
            conversation.setType(comeFrom);
            conversation.setCreateTime(message.getCreateTime());
            conversation.setDisturb(false);
            conversation.setId(chatId);
            Object data = null;
            if (message.getType() == 2) {
                IMUser user = getUserInfo(send ? message.getTo() : message.getFrom());
                // When receiving and no stored user exists, the sender info carried inside the
                // message is used instead.
                if (user == null && !send) {
                    user = message.getFromUserInfo();
                }
                if (user != null) {
                    data = user;
                    conversation.setOtherInfo(user);
                }
            } else if (message.getType() == 3) {
                IMGroup group = getGroup(chatId);
                if (group != null) {
                    data = group;
                    conversation.setGroupInfo(group);
                }
            } else if (message.getType() == 1) {
                IMReminder reminder = getReminder(chatId);
                if (reminder != null) {
                    data = reminder;
                    conversation.setReminderInfo(reminder);
                }
            }
            conversationStore.save(conversation, data);
            ImLog.getInstance().d("createConversation conversationId " + chatId + ", send = " + send);
            return conversation;
        } else {
            // For an unknown type no row is saved. The existing conversation, if any, is returned
            // with its disturb flag from getConversation.
            return getConversation(chatId);
        }
    }

    public static IMConversation getConversation(String id) {
        ensureInit();
        IMConversation conversation = conversationStore.getById(id);
        if (conversation != null) {
            // The returned disturb flag is recomputed from the disturb store rather than taken
            // from the stored row.
            conversation.setDisturb(isDisturb(conversation));
        }
        return conversation;
    }

    /**
     * For type 2, joins both ids with the current user's id first. Every other type uses the
     * recipient id alone; for example, type 3 sent to group g1 gives g1.
     */
    private static String buildConversationId(int type, String from, String to) {
        if (type == 2) {
            if (from.equals(currentUserId)) {
                return from + to;
            } else {
                return to + from;
            }
        } else {
            return to;
        }
    }

    public static int deleteMessage(String messageId) {
        if (ensureInitOnce(false)) {
            return messageStore.deleteMessage(messageId);
        }
        return 0;
    }

    public static boolean markAllRead() {
        if (ensureInitOnce(false)) {
            return messageStore.markAllRead() > 0;
        }
        return false;
    }

    public static boolean markMessageRead(String messageId) {
        if (ensureInitOnce(false)) {
            return messageStore.markRead(messageId) > 0;
        }

        return false;
    }

    public static boolean markConversationRead(String chatId, int comeFrom) {
        if (ensureInitOnce(false)) {
            return messageStore.markConversationRead(getConversationId(chatId, comeFrom)) > 0;
        }

        return false;
    }

    public static boolean clearConversationMessages(String chatId, int comeFrom) {
        if (ensureInitOnce(false)) {
            return messageStore.deleteConversation(getConversationId(chatId, comeFrom)) > 0;
        }

        return false;
    }

    public static boolean setDisturb(int comeFrom, String targetId, boolean isDisturb) {
        ensureInit();

        boolean ret = disturbStore.setDisturbed(comeFrom, targetId, isDisturb);
        // Read flags in the message store are changed only when the disturb store reports success.
        if (ret) {
            messageStore.updateReadFlag(targetId, comeFrom, isDisturb);
        }
        return ret;
    }

    public static boolean isDisturb(int comeFrom, String targetId) {
        ensureInit();
        // An empty target id never counts as disturbed, and the disturb store is not queried.
        if (TextUtils.isEmpty(targetId)) {
            return false;
        }
        return disturbStore.isDisturbed(comeFrom, targetId);
    }

    public static long saveGroup(IMGroup groupInfo) {
        // A null group returns 0 before any store binding happens.
        if (groupInfo == null) {
            return 0;
        }
        ensureInit();
        return groupStore.saveGroup(groupInfo);
    }

    public static long saveGroupInfo(IMGroup groupInfo) {
        return saveGroup(groupInfo);
    }

    public static long removeGroup(String groupId, boolean removeRelative) {
        ensureInit();
        // removeRelative also deletes the group's messages and its conversation, using the group
        // id as the conversation id as buildConversationId does for type 3. The group row is
        // deleted either way and that result is returned.
        if (removeRelative) {
            messageStore.deleteConversation(groupId);
            conversationStore.remove(groupId, true);
        }
        return groupStore.deleteGroup(groupId);
    }

    public static IMGroup getGroup(String groupId) {
        ensureInit();
        return groupStore.getGroup(groupId);
    }

    public static IMReminder getReminder(String id) {
        ensureInit();
        return reminderStore.getReminderById(id);
    }

    public static long saveUser(String userId, String muid, IMUser user) {
        // An empty muid saves nothing and returns 0.
        if (TextUtils.isEmpty(muid)) {
            return 0;
        }
        ensureInit();
        return userStore.saveUser(userId, muid, user);
    }

    public static IMUser getUserByMuid(String muid) {
        // Like getUserInfo, this skips ensureInit and reads the user cache as it is.
        return userStore.getUserByMuid(muid);
    }

    public static IMUser getUserInfo(String memberId) {
        // An empty member id returns null without reaching the user cache.
        if (TextUtils.isEmpty(memberId)) {
            return null;
        }
        return userStore.getUserById(memberId);
    }

    public static HashMap<String, String> getMuidsByIds(String[] ids) {
        return userStore.getMuidsByIds(ids);
    }

    public static boolean isBlocked(String clientId) {
        ensureInit();
        return blacklistStore.containsUser(clientId);
    }

    public static void setBlocked(String clientId, boolean isInBlocked) {
        ensureInit();
        blacklistStore.setBlocked(clientId, isInBlocked);
    }

    public static void saveBlacklist(List<IMUser> list) {
        ensureInit();
        blacklistStore.saveAll(list);
    }

    public static long saveReminder(IMReminder reminder) {
        ensureInit();
        return reminderStore.saveReminder(reminder);
    }

    public static List<IMReminder> getReminders() {
        ensureInit();
        return reminderStore.getAllReminders();
    }

    /**
     * 该会话是否消息免打扰
     */
    public static boolean isDisturb(IMConversation conversation) {
        // For type 2 the target is the other user's id, so a one-to-one conversation with no other
        // info has a null target and counts as not disturbed. Every other type uses the
        // conversation id itself.
        ensureInit();
        int comeFrom = conversation.getType();
        String targetId = null;
        if (comeFrom == 2) {
            IMUser other = conversation.getOtherInfo();
            if (other != null) {
                targetId = other.getId();
            }
        } else {
            targetId = conversation.getId();
        }
        return isDisturb(comeFrom, targetId);
    }

    /**
     * Reloads the message, sets its attachment's local path and saves it back with basicOnly
     * false. Returns false when the message is missing, and true only when the store reports a
     * positive result.
     */
    public static Boolean setAttachLocalPath(String messageId, String localPath) {
        ensureInit();
        IMMessage msg = messageStore.getMessageById(messageId);
        if (msg == null) {
            return false;
        }
        msg.getAttach().setLocalPath(localPath);
        if (messageStore.saveOrUpdateMessage(messageId, msg, false) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same reload and save as setAttachLocalPath but marks the attachment as played. A missing
     * message is ignored and the store's result is not returned.
     */
    public static void markAttachPlayed(String messageId) {
        ensureInit();
        IMMessage msg = messageStore.getMessageById(messageId);
        if (msg != null) {
            msg.getAttach().setPlay(true);
            messageStore.saveOrUpdateMessage(messageId, msg, false);
        }
    }

}
