/*
 * Implements the user-management interface by handing each blacklist or user-info request to a
 * static method of i, along with an anonymous subclass of f. That subclass's one-argument b hook
 * receives the success result, and its two-argument b hook receives a failure code and Throwable.
 * Both hooks end by passing the caller's callback to k.a. Blacklist adds and removes also pass the
 * user id to e with a true or false flag, and a fetched blacklist is handed to e after the
 * callback runs.
 */
package com.mob.imsdk.impl;

import com.mob.imsdk.IUserManager;
import com.mob.imsdk.MobIMCallback;
import com.mob.imsdk.a.e;
import com.mob.imsdk.biz.f;
import com.mob.imsdk.biz.i;
import com.mob.imsdk.model.IMUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserManager implements IUserManager {
    @Override
    public void addToBlacklist(final String userId, final MobIMCallback<Void> callback) {
        i.d(userId, new f() {
            @Override
            protected void b(Object res) {
                // The flag reaches e only on success; a failed request leaves e untouched.
                e.b(userId, true);
                k.a(callback, (Void) null);
            }

            @Override
            protected void b(int code, Throwable t) {
                // The base handler runs before the caller is told; a null Throwable gives the
                // callback a null message rather than a NullPointerException.
                super.b(code, t);
                k.a(callback, code, t == null ? null : t.getMessage());
            }
        });
    }

    @Override
    public void removeFromBlacklist(final String userId, final MobIMCallback<Void> callback) {
        i.f(userId, new f() {
            @Override
            protected void b(Object res) {
                e.b(userId, false);
                k.a(callback, (Void) null);
            }

            @Override
            protected void b(int code, Throwable t) {
                super.b(code, t);
                k.a(callback, code, t == null ? null : t.getMessage());
            }
        });
    }

    @Override
    public void getBlackList(final MobIMCallback<List<IMUser>> callback) {
        i.b(new f() {
            @Override
            protected void b(Object res) {
                List<IMUser> imUserList = new ArrayList<IMUser>();
                // Treats res as a map holding a list of maps under "list"; a missing or empty
                // entry yields an empty user list, not null.
                List<HashMap<String, Object>> hashMapList = (List<HashMap<String, Object>>) ((HashMap<String, Object>) res).get("list");
                if (hashMapList != null && hashMapList.size() > 0) {
                    for (HashMap<String, Object> o : hashMapList) {
                        // Entries that k.b turns into null are dropped, so three maps with one
                        // unconvertible give two users.
                        IMUser imUser = k.b(o);
                        if (imUser != null) {
                            imUserList.add(imUser);
                        }
                    }
                }

                // The callback receives the list before the same list is passed to e.
                k.a(callback, imUserList);
                e.a(imUserList);
            }

            @Override
            protected void b(int code, Throwable t) {
                super.b(code, t);
                k.a(callback, code, t == null ? null : t.getMessage());
            }
        });
    }

    @Override
    public void checkBlack(final String userId, final MobIMCallback<Boolean> callback) {
        // runs the local blacklist lookup through the SDK's task runner
        ((com.mob.imsdk.b.b) null).b(new Runnable() {
            @Override
            public void run() {
                k.a(callback, e.l(userId));
            }
        });
    }

    @Override
    public void getUserInfo(final String userId, final MobIMCallback<IMUser> callback) {
        i.h(userId, new f() {
            @Override
            protected void b(Object res) {
                // Unlike getBlackList, the success result is cast directly to IMUser with no map
                // conversion.
                k.a(callback, (IMUser) res);
            }

            @Override
            protected void b(int code, Throwable t) {
                super.b(code, t);
                k.a(callback, code, t == null ? null : t.getMessage());
            }
        });
    }
}
