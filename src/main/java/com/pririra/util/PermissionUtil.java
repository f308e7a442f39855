package com.pririra.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission checks.
 */
public class PermissionUtil {

	/**
	 * True when the app holds the given permission.
	 */
	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
