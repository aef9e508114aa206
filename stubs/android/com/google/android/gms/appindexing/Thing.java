/*
 * Keeps a Builder's name, description and URL; the AppIndex stub logs only the URL.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

/** Stand-in for an app-indexing item: the fields it was built with. */
public final class Thing {
    public final String name;
    public final String description;
    public final Uri url;

    Thing(Builder builder) {
        name = builder.mName;
        description = builder.mDescription;
        url = builder.mUrl;
    }

    public static final class Builder {
        private String mName;
        private String mDescription;
        private Uri mUrl;

        public Builder setName(String name) { mName = name; return this; }
        public Builder setDescription(String description) { mDescription = description; return this; }
        public Builder setUrl(Uri url) { mUrl = url; return this; }
        public Thing build() { return new Thing(this); }
    }
}
