package com.garvonor.host;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.model.Acl;
import com.google.api.services.calendar.model.AclRule;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Calendar API v3 calls of the calendar sharing screens: a user's calendar list, and each
 * calendar's access rules (list, insert, update, delete). Every user has a primary calendar named
 * after their email; a rule for another user puts the calendar in that user's list with the
 * rule's role.
 */
public class CalendarApi implements LocalServer.Api {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    private static final class Calendar {
        final String id, summary, color;
        final Map<String, AclRule> rules = new LinkedHashMap<>();

        Calendar(String id, String summary, String color) {
            this.id = id;
            this.summary = summary;
            this.color = color;
        }

        String roleOf(String user) {
            AclRule rule = rules.get("user:" + user);
            return rule == null ? null : rule.getRole();
        }
    }

    private final Map<String, Calendar> mCalendars = new LinkedHashMap<>();

    /** Makes a calendar that the user owns; answers its id. */
    public synchronized String addCalendar(String user, String id, String summary, String color) {
        Calendar calendar = new Calendar(id, summary, color);
        calendar.rules.put("user:" + user, rule(user, "owner"));
        mCalendars.put(id, calendar);
        return id;
    }

    private static AclRule rule(String email, String role) {
        return new AclRule().setId("user:" + email).setRole(role).setKind("calendar#aclRule")
                .setScope(new AclRule.Scope().setType("user").setValue(email));
    }

    @Override
    public synchronized LocalServer.Reply handle(LocalServer.Call call) throws IOException {
        if (call.user == null) return error(401, "Login required");
        if (!mCalendars.containsKey(call.user)) addCalendar(call.user, call.user, call.user, "#9fc6e7");
        String[] p = call.path.split("/");
        if (call.path.equals("users/me/calendarList") && call.method.equals("GET")) {
            List<CalendarListEntry> items = new ArrayList<>();
            for (Calendar calendar : mCalendars.values()) {
                String role = calendar.roleOf(call.user);
                if (role == null) continue;
                items.add(new CalendarListEntry().setId(calendar.id).setSummary(calendar.summary)
                        .setPrimary(calendar.id.equals(call.user)).setBackgroundColor(calendar.color).setAccessRole(role));
            }
            return ok(new CalendarList().setKind("calendar#calendarList").setItems(items));
        }
        // Any path other than the calendar list and a calendar's ACL gets 404, where the Calendar
        // API also serves events, settings and other resources.
        if (p.length < 3 || !p[0].equals("calendars") || !p[2].equals("acl")) return error(404, "Not found");
        Calendar calendar = mCalendars.get(p[1]);
        if (calendar == null || calendar.roleOf(call.user) == null) return error(404, "Not found");
        boolean owner = "owner".equals(calendar.roleOf(call.user));
        if (p.length == 3 && call.method.equals("GET")) {
            return ok(new Acl().setKind("calendar#acl").setItems(new ArrayList<>(calendar.rules.values())));
        }
        if (!owner) return error(403, "Forbidden");
        if (p.length == 3 && call.method.equals("POST")) {
            AclRule sent = JSON.fromString(call.body, AclRule.class);
            if (!sent.getScope().getValue().matches("[^@\\s]+@[^@\\s]+")) return error(400, "Invalid scope value.");
            // The stored rule always has a user scope with the sent value, whatever scope type
            // came in, where the Calendar API also keeps default, domain and group scopes.
            AclRule rule = rule(sent.getScope().getValue(), sent.getRole());
            calendar.rules.put(rule.getId(), rule);
            return ok(rule);
        }
        AclRule rule = p.length == 4 ? calendar.rules.get(p[3]) : null;
        if (rule == null) return error(404, "Not found");
        if (call.method.equals("PUT") || call.method.equals("PATCH")) {
            rule.setRole(JSON.fromString(call.body, AclRule.class).getRole());
            return ok(rule);
        }
        if (call.method.equals("DELETE")) {
            calendar.rules.remove(rule.getId());
            return new LocalServer.Reply(204, "");
        }
        return error(404, "Not found");
    }

    private static LocalServer.Reply ok(Object resource) throws IOException {
        return new LocalServer.Reply(200, JSON.toString(resource));
    }

    private static LocalServer.Reply error(int code, String message) {
        // Calendar API errors also carry an errors array with reason and domain; these bodies hold
        // only the code and the message.
        return new LocalServer.Reply(code, "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}");
    }
}
