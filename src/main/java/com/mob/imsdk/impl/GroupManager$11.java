/*
 * Runnable that createGroup builds when member ids are given; it holds the ids, name, description,
 * callback and manager, and run passes the ids and a new u(this) to k.a.
 */
package com.mob.imsdk.impl;

import com.mob.imsdk.MobIMCallback;

class GroupManager$11 implements Runnable {
    final String[] val$a;
    final String val$b;
    final String val$c;
    final MobIMCallback val$d;
    final GroupManager this$0;

    GroupManager$11(GroupManager manager, String[] ids, String name, String desc, MobIMCallback callback) {
        this$0 = manager;
        val$a = ids;
        val$b = name;
        val$c = desc;
        val$d = callback;
    }

    @Override
    public void run() {
        k.a(val$a, new u(this));
    }
}
