/*
 * Stand-in for Google's push service (GCM), run inside the Robolectric JVM. It answers the
 * REGISTER service requests that the app has started by broadcasting REGISTRATION with a
 * registration id that it makes, and it delivers push messages as RECEIVE broadcasts. The
 * broadcasts reach the app's manifest-registered receiver.
 */
package com.pririra.stubs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class GcmStandIn {

    public static final String GCM_PACKAGE = "com.google.android.gsf";
    public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private GcmStandIn() {
    }

    /**
     * Answers each REGISTER request that the app started since the last call and returns the
     * registration ids it gave out. A request without a sender is answered with an error.
     */
    public static List<String> answerRegistrations(Application app) {
        List<String> ids = new ArrayList<String>();
        ShadowApplication shadow = Shadows.shadowOf(app);
        Intent request;
        while ((request = shadow.getNextStartedService()) != null) {
            if (!REGISTER.equals(request.getAction()) || !GCM_PACKAGE.equals(request.getPackage())) {
                continue;
            }
            PendingIntent appIntent = request.getParcelableExtra("app");
            String sender = request.getStringExtra("sender");
            String target = appIntent == null ? null : appIntent.getCreatorPackage();
            if (target == null) {
                continue;
            }
            if (sender == null || sender.length() == 0) {
                sendRegistration(app, target, "error", "INVALID_SENDER");
                continue;
            }
            String id = "APA91" + UUID.nameUUIDFromBytes((target + ":" + sender + ":" + System.nanoTime()).getBytes()).toString().replace("-", "");
            sendRegistration(app, target, "registration_id", id);
            ids.add(id);
        }
        return ids;
    }

    /** Broadcasts REGISTRATION to the package with one extra: registration_id, error or unregistered. */
    public static void sendRegistration(Context context, String targetPackage, String key, String value) {
        Intent intent = new Intent(REGISTRATION);
        intent.addCategory(targetPackage);
        intent.setPackage(targetPackage);
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }

    /** Delivers a push message whose extras are the payload's keys and values. */
    public static void push(Context context, Bundle payload) {
        Intent intent = new Intent(RECEIVE);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtras(payload);
        context.sendBroadcast(intent);
    }
}
