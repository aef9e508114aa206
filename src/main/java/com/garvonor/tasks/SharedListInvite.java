/*
 * Serializable holder for an invitation to a shared list: its list id and title, the sender's
 * name, the participants and a numeric id.
 */
package com.garvonor.tasks;

import java.io.Serializable;
import java.util.List;

public class SharedListInvite implements Serializable {
	private static final long serialVersionUID = 2;
	
	public String listId;
	public String listTitle;
	public String senderName;
	public List<SharedListParticipant> participants;
	public int id;
}
