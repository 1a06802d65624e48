/*
 * Chooses where the camera's files go and works on that root. getRootPath resolves it from the
 * static sdcardItem, getSdcardAvailableSize turns its free space into whole megabytes, and
 * savePhoto writes a byte array under a folder of that root. Because sdcardItem is static, the one
 * choice set by MainActivity or SetActivity applies to every PathConfig instance.
 */
package com.tallator.config;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where photos and videos go: the built-in shared storage or the removable card, as chosen in
 * SetActivity.
 */
public class PathConfig {

	public enum SdcardSelector { BUILT_IN, EXTERNAL }

	public static SdcardSelector sdcardItem = SdcardSelector.BUILT_IN;

	private static final String TAG = "PathConfig";
	private Context context;

	public PathConfig(Context context) {
		this.context = context;
	}

	/**
	 * Returns null when the external card is chosen and none is mounted.
	 */
	public String getRootPath() {
		if (sdcardItem == SdcardSelector.BUILT_IN) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		// Only a removable, mounted volume with a directory qualifies, and the first such volume
		// in the list is used.
		for (StorageVolume volume : sm.getStorageVolumes()) {
			if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())
					&& volume.getDirectory() != null) {
				return volume.getDirectory().getPath();
			}
		}
		return null;
	}

	/* 可用空间，单位 MB */
	public long getSdcardAvailableSize() {
		String root = getRootPath();
		if (root == null) {
			return 0;
		}
		// Integer division rounds down: 1,048,576,000 bytes give 1000 MB, while 102,400 bytes give
		// 0, which callers treat as full.
		return new StatFs(root).getAvailableBytes() / (1024 * 1024);
	}

	public void savePhoto(String dir, String name, byte[] data) {
		File folder = new File(getRootPath(), dir);
		folder.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			out.write(data);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "save " + name + " failed!");
		}
	}
}
