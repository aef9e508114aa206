/*
 * Holds one calendar and its user access entries as plain fields; it is Serializable so
 * MyCalendarsActivity can put it in an Intent for ManageCalendarActivity, which edits members in
 * place.
 */
package com.garvonor.tasks.calendaracl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalendarInfo implements Serializable {
    public String title;
    public String id;
    public List<MemberInfo> members;
    public boolean primary;
    public int color;

    /**
     * Role strings compared with equals against the Calendar ACL roles, so case matters.
     */
    public static final String ROLE_OWNER = "owner";
    public static final String ROLE_WRITER = "writer";
    public static final String ROLE_FREE_BUSY_READER = "freeBusyReader";
    public static final String ROLE_READER = "reader";

    /**
     * Collects the emails of members whose role is not owner, in list order; members must be
     * non-null.
     */
    public List<String> getSharedEmails() {
        List<String> out = new ArrayList<>();
        for (MemberInfo member : members) {
            if (!ROLE_OWNER.equals(member.role)) {
                out.add(member.email);
            }
        }
        return out;
    }

    public static class MemberInfo implements Serializable {
        public String id;
        public String email;
        public String role;

        public boolean isOwner() {
            return CalendarInfo.ROLE_OWNER.equals(role);
        }
    }
}
