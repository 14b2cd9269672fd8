package com.ansca.corona.permissions;

/** Stand-in for the engine's PermissionsSettings: the permissions that one request asks for. */
public class PermissionsSettings {
	private final String[] permissions;
	private boolean serviced;

	public PermissionsSettings(String... permissions) {
		this.permissions = permissions;
	}

	public String[] getPermissions() {
		return permissions;
	}

	/** Marks the request as answered. */
	public void markAsServiced() {
		serviced = true;
	}
}
