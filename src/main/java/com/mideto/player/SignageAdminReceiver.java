/*
 * Device-admin receiver with no overrides, so every callback keeps its default.
 */
package com.mideto.player;

import android.app.admin.DeviceAdminReceiver;

public class SignageAdminReceiver extends DeviceAdminReceiver {
}
