/*
 * Supplies a per-installation ID that is computed once, then cached in a static field and in a
 * file named INSTALLATION in the app's files directory. If the file is missing, the first call
 * writes a name-based UUID built from the given androidId. Later calls, and later processes, read
 * the stored text back.
 */
package com.weltatia.verosync.model;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

// Class to generate and cache unique ID per app installation
public class InstallationId {

	private static String installationId = null;

	public synchronized static String getInstallationId(Context context, String androidId) {
		if (installationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				// androidId matters only when the file is absent; an existing file wins even if
				// androidId has changed.
				if (!installation.exists())
					writeInstallationId(installation, androidId);
				installationId = readFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}

	private static String readFile(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	/**
	 * The UUID comes from a hash of the androidId bytes, so the same androidId always gives the
	 * same ID text.
	 */
	private static void writeInstallationId(File installation, String androidId) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
		out.write(id.getBytes());
		out.close();
	}
}
