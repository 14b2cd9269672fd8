package com.ansca.corona.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.Arrays;

/** Stand-in for the engine's PermissionsServices: permission states, requests and the missing-permission alert. */
public class PermissionsServices {
	private final Context context;

	public PermissionsServices(Context context) {
		this.context = context;
	}

	private SharedPreferences asked() {
		return context.getSharedPreferences("permissions.asked", Context.MODE_PRIVATE);
	}

	/** MISSING when the app's manifest does not request the permission, GRANTED when granted, else DENIED. */
	public PermissionState getPermissionStateFor(String permission) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission)) {
				return PermissionState.MISSING;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return PermissionState.MISSING;
		}
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
				? PermissionState.GRANTED : PermissionState.DENIED;
	}

	public void showPermissionMissingFromManifestAlert(String permission, String message) {
		new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity())
				.setTitle(permission)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/** True once the permission was asked for and the activity shows no rationale for it. */
	public boolean shouldNeverAskAgain(String permission) {
		return asked().getBoolean(permission, false)
				&& !CoronaEnvironment.getCoronaActivity().shouldShowRequestPermissionRationale(permission);
	}

	public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		int requestCode = activity.registerRequestPermissionsResultHandler(handler, settings);
		SharedPreferences.Editor editor = asked().edit();
		for (String permission : settings.getPermissions()) {
			editor.putBoolean(permission, true);
		}
		editor.apply();
		activity.requestPermissions(settings.getPermissions(), requestCode);
	}
}
