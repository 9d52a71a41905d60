package com.weltatia.verosync.model;

public class ShareMember {
	String userId;
	boolean owner;
	String folderId;
	int accessLevel;
	boolean canInvite;
	String email;
	int sortOrder;
	boolean active;
	String nickname;
	String folderName;
	
	/**
	 * An email equal to this word, in any case, marks a pending member.
	 */
	final String STATUS_PENDING = "Pending";
	
	public void setAccessLevel(int level) {
		this.accessLevel = level;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isOwner() {
		return this.owner;
	}
	
	/**
	 * Turns a null email into "", so the status checks never meet a null.
	 */
	public String getEmail() {
		if (this.email == null) {
			this.email = "";
		}
		return this.email;
	}
	
	public void setSortOrder(int num) {
		this.sortOrder = num;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public void setOwner(boolean owner) {
		this.owner = owner;
	}
	
	public String getUserId() {
		return this.userId;
	}
	
	public void setFolderId(String id) {
		this.folderId = id;
	}
	
	public void setCanInvite(boolean invite) {
		this.canInvite = invite;
	}
	
	public String getStatusText() {
		StringBuilder status = new StringBuilder();
		
		if (this.getEmail().equalsIgnoreCase(STATUS_PENDING)) {
			status.append(STATUS_PENDING );
		}
		else {
			// Gives "Owner, Subscribed" for owners and "Subscribed" for everyone else who is not
			// pending.
			if (owner) {
				status.append("Owner");
			}
			if (status.length() > 0) {
				status.append(", ");
			}
			status.append("Subscribed");
		}
		
		return status.toString();
	}
	
	public void setNickname(String name) {
		// The literal text "null", in any case, is stored as "".
		this.nickname = (name != null && name.equalsIgnoreCase("null") ? "" : name);
	}
	
	public String getName() {
		// Falls back to userId when the nickname is null, empty or the text "null".
		return (this.nickname == null || this.nickname.length() == 0 || this.nickname.equalsIgnoreCase("null") ? this.userId : this.nickname);
	}
	
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	
	public boolean isPending() {
		return this.getEmail().equalsIgnoreCase(STATUS_PENDING);
	}
}
