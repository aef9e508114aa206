package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** Stand-in for Play services' sign-in button: a plain button that says so. */
public class SignInButton extends Button {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
    }
}
