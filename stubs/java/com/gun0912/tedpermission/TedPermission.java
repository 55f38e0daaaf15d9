/*
 * Stand-in for TedPermission 2.x's call shape (TedPermission.with(context)...check()), which is
 * not served: it hands on to the served core, io.github.ParkSangGwon:tedpermission 3.3.0, whose
 * PermissionBuilder asks the permissions through TedPermissionActivity.
 */
package com.gun0912.tedpermission;

import android.content.Context;

import com.gun0912.tedpermission.provider.TedPermissionProvider;

public class TedPermission {

    public static Builder with(Context context) {
        // The core reads its Context from its provider, which only a full Android host starts.
        TedPermissionProvider.context = context;
        return new Builder();
    }

    public static class Builder extends PermissionBuilder<Builder> {
        public void check() {
            checkPermissions();
        }
    }
}
