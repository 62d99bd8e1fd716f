/*
 * Stand-in for the maker's library: the shared tools' own logger.
 */
package com.mob.tools;

import com.mob.tools.log.NLog;

public class MobLog {

	public static NLog getInstance() {
		return NLog.getInstanceForSDK("MOBTOOLS", true);
	}
}
