// Stand-in for the RxPermissions library, which no registry serves. It asks nothing: the
// Observable gives true only when every named permission is already granted to the app.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.reactivex.Observable;

public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        for (String permission : permissions) {
            if (activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The library would show the system prompt for a missing permission; this answers
                // false at once.
                return Observable.just(false);
            }
        }
        return Observable.just(true);
    }
}
