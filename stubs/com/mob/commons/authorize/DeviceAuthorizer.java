/*
 * Stand-in for the maker's library: a device id, made once and kept in the app's files across runs.
 */
package com.mob.commons.authorize;

import com.mob.MobSDK;
import com.mob.commons.MobProduct;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class DeviceAuthorizer {

	public static synchronized String authorize(MobProduct product) {
		File file = new File(MobSDK.getContext().getFilesDir(), ".duid");
		try {
			if (file.exists()) {
				return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			}
			String duid = UUID.randomUUID().toString().replace("-", "");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), duid.getBytes(StandardCharsets.UTF_8));
			return duid;
		} catch (Throwable t) {
			return null;
		}
	}
}
