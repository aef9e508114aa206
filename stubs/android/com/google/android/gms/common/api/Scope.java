package com.google.android.gms.common.api;

/** Stand-in: an OAuth scope that a GoogleApiClient asks for. */
public final class Scope {
    public final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
