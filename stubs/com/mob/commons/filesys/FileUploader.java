/*
 * Stand-in for the maker's library: uploads a file to the IM server stand-in (through MobCommunicator and
 * its mob.api.host setting) and returns where it can be downloaded. It reads no media, so durationUSec
 * stays 0.
 */
package com.mob.commons.filesys;

import com.mob.MobCommunicator;
import com.mob.MobSDK;
import com.mob.commons.MobProduct;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;

public class FileUploader {

	public static UploadedImage uploadImage(MobProduct product, String path) throws Throwable {
		return upload(product, path, new UploadedImage());
	}

	public static UploadedVideo uploadVideo(MobProduct product, String path, boolean compress) throws Throwable {
		return upload(product, path, new UploadedVideo());
	}

	public static UploadedAudio uploadAudio(MobProduct product, String path, boolean compress) throws Throwable {
		return upload(product, path, new UploadedAudio());
	}

	public static UploadedFile uploadFile(MobProduct product, String path, boolean compress) throws Throwable {
		return upload(product, path, new UploadedFile());
	}

	private static <T extends UploadedFile> T upload(MobProduct product, String path, T result) throws Throwable {
		File file = new File(path);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appkey", MobSDK.getAppkey());
		params.put("product", product.getProductTag());
		params.put("name", file.getName());
		params.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
		HashMap<String, Object> res = (HashMap<String, Object>) new MobCommunicator(1024, null, null)
				.requestSynchronized(params, "http://api.service.example/stub/upload", false);
		result.url = (String) res.get("url");
		return result;
	}

	public static class UploadedFile {
		public String url;
	}

	public static class UploadedImage extends UploadedFile {
	}

	public static class UploadedAudio extends UploadedFile {
		public int durationUSec;
	}

	public static class UploadedVideo extends UploadedFile {
		public int durationUSec;
	}
}
