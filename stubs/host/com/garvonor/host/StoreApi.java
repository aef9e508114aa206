package com.garvonor.host;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The store server (v6/store): who owns which unlock. A purchase counts only when the store's
 * signature over the purchase data verifies with the store's public key; get_status proves each
 * owned item to the app with hashes of the request's token. The user is known by the token "t".
 */
public class StoreApi implements LocalServer.Api {
    static final String PREFIX = "/store-api.example/v6/store/";
    static final String[] ITEMS = {"calendar", "lists", "reminders", "themepack_violetshades"};

    private final Map<String, String> mUsers;
    private final PublicKey mStoreKey;
    private final Map<String, Set<String>> mOwned = new HashMap<>();

    StoreApi(Map<String, String> users, PublicKey storeKey) {
        mUsers = users;
        mStoreKey = storeKey;
    }

    @Override
    public synchronized LocalServer.Reply handle(LocalServer.Call call) {
        String user = mUsers.get(String.valueOf(call.params.get("t")));
        if (user == null) return new LocalServer.Reply(200, "{\"error\":\"not_authorized\"}");
        try {
            switch (call.path) {
                case "init.php":
                    return new LocalServer.Reply(200, "{}");
                case "get_status.php": {
                    String token = call.params.get("tok");
                    JSONObject status = new JSONObject();
                    for (String item : owned(user)) status.put(sha1(token + "-r-" + item), sha1(token + "-t-" + item));
                    return new LocalServer.Reply(200, status.toString());
                }
                case "purchase.php": {
                    String data = call.params.get("data");
                    boolean verified = verify(data, call.params.get("signature"));
                    if (verified) owned(user).add(new JSONObject(data).getString("productId"));
                    return new LocalServer.Reply(200, new JSONObject().put("verified", verified).toString());
                }
                default:
                    return new LocalServer.Reply(404, "{\"error\":\"not_found\"}");
            }
        } catch (JSONException | GeneralSecurityException e) {
            return new LocalServer.Reply(200, "{\"error\":\"bad_request\"}");
        }
    }

    private Set<String> owned(String user) {
        Set<String> items = mOwned.get(user);
        if (items == null) mOwned.put(user, items = new HashSet<>());
        return items;
    }

    private boolean verify(String data, String signature) throws GeneralSecurityException {
        if (data == null || signature == null) return false;
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(mStoreKey);
        check.update(data.getBytes(StandardCharsets.UTF_8));
        try {
            return check.verify(Base64.getDecoder().decode(signature));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String sha1(String text) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
