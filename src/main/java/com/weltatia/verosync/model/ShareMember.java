/*
 * Holds one member of a shared folder: user ids, nickname, owner, editor and invite flags, and
 * state and status strings. Only the state and the owner flag feed getStatusText, and getName
 * falls back to the user id when no usable nickname is set.
 */
package com.weltatia.verosync.model;

public class ShareMember {
	String userId;
	boolean owner;
	String userStatus;
	int collaboratorId;
	boolean canInvite;
	String state;
	int userNumericId;
	boolean editor;
	String nickname;
	String collaboratorStatus;
	
	/**
	 * A state equal to this word, in any case, marks a pending member.
	 */
	final String STATUS_PENDING = "Pending";
	
	public void setCollaboratorId(int collaboratorId) {
		this.collaboratorId = collaboratorId;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public void setEditor(boolean editor) {
		this.editor = editor;
	}
	
	public boolean isOwner() {
		return this.owner;
	}
	
	/**
	 * Turns a null state into "", so the status checks never meet a null.
	 */
	public String getState() {
		if (this.state == null) {
			this.state = "";
		}
		return this.state;
	}
	
	public void setUserNumericId(int num) {
		this.userNumericId = num;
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
	
	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}
	
	public void setCanInvite(boolean invite) {
		this.canInvite = invite;
	}
	
	/**
	 * A pending state gives "Pending" even for the owner; otherwise owners get "Owner, Subscribed"
	 * and others "Subscribed". The comma goes in only when "Owner" was written.
	 */
	public String getStatusText() {
		StringBuilder status = new StringBuilder();
		
		if (this.getState().equalsIgnoreCase(STATUS_PENDING)) {
			status.append(STATUS_PENDING );
		}
		else {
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
		// A nickname equal to "null" in any case is stored as "", while a real null stays null.
		this.nickname = (name != null && name.equalsIgnoreCase("null") ? "" : name);
	}
	
	/**
	 * Falls back to the user id when the nickname is null, empty or "null".
	 */
	public String getName() {
		return (this.nickname == null || this.nickname.length() == 0 || this.nickname.equalsIgnoreCase("null") ? this.userId : this.nickname);
	}
	
	public void setCollaboratorStatus(String collaboratorStatus) {
		this.collaboratorStatus = collaboratorStatus;
	}
	
	public boolean isPending() {
		return this.getState().equalsIgnoreCase(STATUS_PENDING);
	}
}
