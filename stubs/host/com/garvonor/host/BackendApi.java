package com.garvonor.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The app's own backend: the tasks service key (android_api_key.php), the registrations
 * (register.php), the developer reports (devreport.php) and the what's-new notice
 * (static/android_whats_new.json).
 */
public class BackendApi implements LocalServer.Api {
    static final String[] PREFIXES = {"/api.taskservice.example/v6/", "/registration.example/", "/www.taskmaker.example/GTI/",
            "/app-server.example/static/"};

    public final String apiKey = UUID.randomUUID().toString();
    public final List<String> registrations = Collections.synchronizedList(new ArrayList<>());
    /** The first build whose news the app shows after an upgrade (android_whats_new.json). */
    public int whatsNewMinVersion = 1;

    @Override
    public synchronized LocalServer.Reply handle(LocalServer.Call call) {
        switch (call.path) {
            case "android_api_key.php":
                return new LocalServer.Reply(200, "{\"key\":\"" + apiKey + "\"}");
            case "register.php":
                registrations.add(call.params.get("email"));
                return new LocalServer.Reply(200, "{\"registered\":true}");
            case "android_whats_new.json":
                return new LocalServer.Reply(200, "{\"min_ver\":" + whatsNewMinVersion + "}");
            case "devreport.php":
                return new LocalServer.Reply(200, "{}");
            default:
                return new LocalServer.Reply(404, "{\"error\":\"not_found\"}");
        }
    }
}
