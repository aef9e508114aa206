package com.garvonor.tasks.backend;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of a call to the app's servers: whether it worked, an error code when it did not, and
 * named extras that the caller reads back.
 */
public class ApiResult {
    public boolean success;
    public String errorCode;
    private final Map<String, Object> mExtras = new HashMap<>();

    public ApiResult(boolean success) {
        this.success = success;
    }

    public ApiResult putErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ApiResult putExtra(String key, Object value) {
        mExtras.put(key, value);
        return this;
    }

    public Object getExtra(String key) {
        return mExtras.get(key);
    }
}
