/*
 * Holds the metadata of one stored document (display name and size, name and size on disk,
 * document id, user, server, version, folder id, type and hash) plus a checked flag for list
 * selection. formatBytes turns sizes into text, choosing bytes, KB, MB or GB by powers of 1024.
 * getDocTypeName labels the type by comparing it with two constants read from SecureFileMgr.
 */
package com.weltatia.verosync.model;

import java.text.DecimalFormat;
import java.util.Date;

public class DocFile {
	
	/**
	 * Both constants are copied from SecureFileMgr when the class loads; getDocTypeName and
	 * DocFileAdapter compare docType against them.
	 */
	public static int TYPE_FAVORITE = SecureFileMgr.favoriteType;
	public static int TYPE_CACHED   = SecureFileMgr.cacheType;
	
	String name = "";
	long size = 0;
	Date modified;
	
	long sizeOnDisk = 0;
	String nameOnDisk = "";
	boolean isLeader;
	
	/**
	 * docId, version and folderId stay -1 until their setters run, so -1 reads as "not set".
	 */
	int docId = -1;
	String user = null;
	String server = null;
	/**
	 * Written by the row checkbox in DocFileAdapter and read by ManageFilesDialog to pick the
	 * files to count and delete.
	 */
	boolean checked = false;
	int version = -1;
	int folderId = -1;
	int docType;
	String hash;

	/**
	 * The pattern "#.0" keeps exactly one digit after the point, so 1.5 gives "1.5" and 2.0 gives
	 * "2.0".
	 */
	static String formatFloat(float value) {
		return (new DecimalFormat("#.0")).format(value);
	}

	/**
	 * Each branch divides by the largest power of 1024 not above the size: 1536 gives 1536/1024 =
	 * 1.5, so "1.5 KB"; 5242880 gives "5.0 MB". Zero is caught first as "0 bytes".
	 */
	public static String formatBytes(long size) {
		float k = 1024;
		float m = k*k;
		float g = k*k*k;
		
		String txtSize = "";
		String suffix = "";
		
		if (size == 0) {		txtSize = "0"; suffix = "bytes"; }		
		else {
			// Sizes under 1024, negative ones included, print through float's own text, so 500
			// becomes "500.0 bytes".
			if (size < 1024L)  {	txtSize = ""+(float)size; suffix = "bytes"; }
			else if (size < 1048576L)  {	txtSize = formatFloat(size/k); suffix = "KB"; }
			else if (size < 1073741824L)  {	txtSize = formatFloat(size/m); suffix = "MB"; }
			else 			    {	txtSize = formatFloat(size/g); suffix = "GB"; }
			
		}
		
		return txtSize + " " + suffix;
	}
	
	public String getName() {
		return name;
	}

	public void setDocId(int docId) {
		this.docId = docId;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setModified(Date modified) {
		this.modified = modified;
	}
	
	public void setChecked(boolean selected) {
		this.checked = selected;
	}
	
	public long getSize() {
		return size;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public void setSizeOnDisk(long size) {
		this.sizeOnDisk = size;
	}
	
	public void setNameOnDisk(String nameOnDisk) {
		this.nameOnDisk = nameOnDisk;
	}
	
	public void setLeader(boolean isLeader) {
		this.isLeader = isLeader;
	}
	
	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public String getSizeOnDiskText() {
		return formatBytes(sizeOnDisk);
	}
	
	public void setDocType(int docType) {
		this.docType = docType;
	}
	
	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public String getSizeText() {
		return formatBytes(size);
	}
	
	public void setServer(String server) {
		this.server = server;
	}
	
	public String getNameOnDisk() {
		return nameOnDisk;
	}
	
	public int getDocId() {
		return docId;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getHash() {
		return hash;
	}
	
	public int getVersion() {
		return version;
	}
	
	public int getFolderId() {
		return folderId;
	}
	
	public int getDocType() {
		return docType;
	}

	public String getDocTypeName() {
		// A value matching neither constant is shown with its number, for example "unknown: 7".
		return (docType == TYPE_FAVORITE) ? "favorite" : ((docType == TYPE_CACHED) ? "cached" : "unknown: " + docType);
	}
	
	public Date getModified() {
		return modified;
	}
	
	/**
	 * Returns the text from the last dot on, dot included: "report.tar.gz" gives ".gz" and "a."
	 * gives ".". Null names, names shorter than two characters and names without a dot give null.
	 */
	public String getExtension() {
		
		int index;
		String ext = null;
		
		if (this.name == null || this.name.length() < 2 || this.name.indexOf(".") == -1) {
			ext = null;
		}
		else if ((index = this.name.lastIndexOf(".")) != -1) {
			ext = this.name.substring(index);
		}
		
		return ext;
	}
	
	/**
	 * Builds a one-line debug text; hash, folderId and the checked flag are left out.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		
		buf.append("DocId: ")
		.append(this.docId)
		.append(", name: ")
		.append(this.name)
		.append(", nameOnDisk: ")
		.append(this.nameOnDisk)
		.append(", isLeader: ")
		.append(this.isLeader ? "yes" : "no")
		.append(", docType: ")
		.append(this.getDocTypeName())
		.append(", modified: ")
		.append(this.modified)
		.append(", user: ")
		.append(user)
		.append(", server: ")
		.append(server)
		.append(", size: ")
		.append(this.size)
		.append(", sizeOnDisk: ")
		.append(this.sizeOnDisk)
		.append(", version: ")
		.append(this.version);
		
		return buf.toString();
	}

}
