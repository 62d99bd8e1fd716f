/*
 * Reports the IM SDK's tag and numeric version code, read from MobIM, as a MobProduct.
 */
package com.mob.commons;

import com.mob.imsdk.MobIM;
import com.mob.tools.proguard.ClassKeeper;

public class MOBIM implements MobProduct, ClassKeeper {
	public String getProductTag() {
		return MobIM.SDK_TAG;
	}

	public int getSdkver() {
		return MobIM.SDK_VERSION_CODE;
	}

}
