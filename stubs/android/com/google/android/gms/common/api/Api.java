package com.google.android.gms.common.api;

/** Stand-in: names a Play services API that a GoogleApiClient asks for. */
public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
