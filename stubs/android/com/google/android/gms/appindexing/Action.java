/*
 * Keeps the type, object and status a Builder set; the AppIndex stub logs them.
 */
package com.google.android.gms.appindexing;

/** Stand-in for an app-indexing action: its type, object and status. */
public final class Action {
    public static final String TYPE_ADD = "http://schema.org/AddAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    public final String type;
    public final Thing object;
    public final String status;

    Action(Builder builder) {
        type = builder.mType;
        object = builder.mObject;
        status = builder.mStatus;
    }

    public static final class Builder {
        private final String mType;
        private Thing mObject;
        private String mStatus;

        public Builder(String type) { mType = type; }
        public Builder setObject(Thing object) { mObject = object; return this; }
        public Builder setActionStatus(String status) { mStatus = status; return this; }
        public Action build() { return new Action(this); }
    }
}
