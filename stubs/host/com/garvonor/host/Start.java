package com.garvonor.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: launches the app inside Robolectric (its host here) as the phone would, on a device
 * with a Google account and the local server. Options:
 *   --account EMAIL     the device's Google account (default you@example.com); --account none for none
 *   --fresh             a new install (otherwise the app already uses the account)
 *   --component CLASS   what to start instead of MainActivity (an activity, or a receiver to broadcast to)
 *   --action ACTION     the intent's action
 *   --extra KEY=VALUE   a string extra (repeatable); --int KEY=VALUE for an int extra;
 *                       --strings KEY=A,B for a string array extra
 *   --out FILE          where the screen's PNG goes (default target/start/screen.png)
 */
public final class Start {
    public static void main(String[] args) {
        StringBuilder extras = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--fresh": System.setProperty("start.fresh", "true"); break;
                case "--account": System.setProperty("start.account", args[++i]); break;
                case "--component": System.setProperty("start.component", args[++i]); break;
                case "--action": System.setProperty("start.action", args[++i]); break;
                case "--out": System.setProperty("start.out", args[++i]); break;
                case "--extra": extras.append("s:").append(args[++i]).append('\n'); break;
                case "--int": extras.append("i:").append(args[++i]).append('\n'); break;
                case "--strings": extras.append("a:").append(args[++i]).append('\n'); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        System.setProperty("start.extras", extras.toString());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
