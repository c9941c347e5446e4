/*
 * Switches the player between normal, auto-start and locked kiosk operation using the Android
 * device policy and package manager APIs. configure validates the requested combination, then
 * enables or disables the app's home component. When the app is device owner, it also sets the
 * lock task packages and a persistent preferred home. The choice is saved in the signage
 * preferences, which enterKiosk reads later before it starts lock task. The remaining methods open
 * system screens for choosing a home app or for network settings.
 */
package com.mideto.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

final class DeviceMode {
    private final Activity activity;
    private final SharedPreferences prefs;
    private final DevicePolicyManager policy;
    private final ComponentName admin;
    private final ComponentName home;

    DeviceMode(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("signage", Activity.MODE_PRIVATE);
        policy = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(activity, SignageAdminReceiver.class);
        // A separate home component inside this package is enabled only when auto-start is wanted.
        home = new ComponentName(activity, activity.getPackageName() + ".SignageHome");
    }

    boolean isOwner() {
        return policy != null && policy.isDeviceOwnerApp(activity.getPackageName());
    }

    boolean isHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Reports whether the default home resolves to this package; a chooser or no match gives
        // false.
        ResolveInfo resolved = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolved != null && resolved.activityInfo != null
            && activity.getPackageName().equals(resolved.activityInfo.packageName);
    }

    void configure(boolean autoStart, boolean managedKiosk) {
        // Both checks throw before any setting changes, so a rejected request leaves the device as
        // it was.
        if (managedKiosk && !isOwner()) {
            throw new IllegalStateException("Managed kiosk needs device-owner provisioning / القفل المُدار يحتاج تهيئة الجهاز");
        }
        if (managedKiosk && !autoStart) {
            throw new IllegalArgumentException("Enable startup for managed kiosk / فعّل التشغيل التلقائي للقفل");
        }
        if (!managedKiosk) suspendKiosk();
        if (autoStart) setHomeEnabled(true);
        if (isOwner()) {
            if (managedKiosk) {
                policy.setLockTaskPackages(admin, new String[]{activity.getPackageName()});
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Turns off every optional lock task feature; releases before P skip this
                    // call.
                    policy.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
                }
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_HOME);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // Pins the home component as the persistent home for intents that are both main
                // and home, so the device returns to this app.
                policy.addPersistentPreferredActivity(admin, filter, home);
            } else {
                // Leaving managed kiosk removes the pinned home and empties the lock task package
                // list.
                policy.clearPackagePersistentPreferredActivities(admin, activity.getPackageName());
                policy.setLockTaskPackages(admin, new String[0]);
            }
        }
        if (!autoStart) {
            // Without auto-start, saved home preferences for this package are cleared and the home
            // component is disabled, so another launcher takes over.
            activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
            setHomeEnabled(false);
        }
        prefs.edit().putBoolean("auto_start", autoStart).putBoolean("managed_kiosk", managedKiosk).apply();
    }

    private void setHomeEnabled(boolean enabled) {
        activity.getPackageManager().setComponentEnabledSetting(home,
            enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
    }

    boolean enterKiosk() {
        // Lock task starts only if managed kiosk was saved, a non-empty admin PIN is stored and
        // the app is still device owner.
        if (!prefs.getBoolean("managed_kiosk", false) || prefs.getString("admin_pin", "").isEmpty() || !isOwner()) {
            return false;
        }
        try {
            if (!policy.isLockTaskPermitted(activity.getPackageName())) return false;
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // When the device is already locked, this returns true without restarting lock task;
            // if no activity manager is available, it attempts lock task anyway.
            if (activityManager == null || activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_LOCKED) {
                activity.startLockTask();
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    void suspendKiosk() {
        try {
            // Runtime exceptions are swallowed, so callers such as configure can run this whatever
            // the current lock state is.
            activity.stopLockTask();
        } catch (RuntimeException ignored) {
        }
    }

    boolean chooseHome() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roles = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
                if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    // Returning true means a request screen was shown, not that the home role was
                    // granted; the result comes back with request code 51.
                    activity.startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_HOME), 51);
                    return true;
                }
            }
            activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    boolean openNetwork() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            return true;
        } catch (RuntimeException ignored) {
            try {
                // Falls back to the general settings screen when the Wi-Fi settings screen cannot
                // be started.
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                return true;
            } catch (RuntimeException alternative) {
                return false;
            }
        }
    }
}
