/*
 * Names the keys for stored settings; each value repeats its constant's name, and only classes in
 * this package can reach them.
 */
package com.melrato.keybutler.ota.storage;

class PrefKeys {
	static final String IS_REGISTERED = "IS_REGISTERED";
	static final String IS_BACKEND_PRODUCTION = "IS_BACKEND_PRODUCTION";
	static final String BACKEND_DOMAIN = "BACKEND_DOMAIN";
	static final String EMAIL = "EMAIL";
	static final String TOKEN = "TOKEN";
	static final String FID = "FID";
	static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";
	static final String APP_VERSION_WHILE_GCM_REGISTERED = "APP_VERSION_WHILE_GCM_REGISTERED";
	static final String IS_CUSTOM_PASSWORD = "IS_CUSTOM_PASSWORD";
	static final String OTA_USERNAME = "OTA_USERNAME";
}
