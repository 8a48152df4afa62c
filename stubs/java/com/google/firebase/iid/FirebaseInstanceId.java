// Stand-in for com.google.firebase.iid (not among the served libraries; its tokens come from Google's servers):
// hands back the push token the app already stored (prefs "PASS" / "FireBaseToken").
package com.google.firebase.iid;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.talriria.enterprise.base.PeltaRaXApplication;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Context context = PeltaRaXApplication.Companion.getAppContext();
        String token = "";
        if (context != null) {
            token = context.getSharedPreferences("PASS", 0).getString("FireBaseToken", "");
        }
        return Tasks.forResult(new InstanceIdResult(token == null ? "" : token));
    }
}
