/*
 * Serializable record of one user in a shared list, with owner and current-user flags and the
 * dates the invite was sent, accepted or rejected.
 */
package com.garvonor.tasks;

import java.io.Serializable;
import java.util.Date;

public class SharedListParticipant implements Serializable {
	private static final long serialVersionUID = 2;
	
	public String userId;
	public String userEmail;
	public boolean currentUser;
	public boolean owner;
	public Date invitedDate;
	public Date acceptedDate;
	public Date rejectedDate;
}
