package com.google.android.gms.plus.model.people;

/**
 * Stand-in for a Plus profile, made from the account's email: the name is the part before '@',
 * the id is the whole email, and there is no photo.
 */
public class Person {
    private final String mEmail;

    public Person(String email) {
        mEmail = email;
    }

    public String getId() {
        return mEmail;
    }

    public String getDisplayName() {
        return mEmail.substring(0, mEmail.indexOf('@'));
    }

    public Image getImage() {
        return new Image();
    }

    public static class Image {
        public String getUrl() {
            return null;
        }
    }
}
