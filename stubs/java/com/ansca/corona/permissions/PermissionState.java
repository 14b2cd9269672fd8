package com.ansca.corona.permissions;

/** Stand-in for the engine's PermissionState. */
public enum PermissionState {
	GRANTED, DENIED, MISSING
}
