/*
 * Shared settings: backend and frontend addresses, date format patterns, an event cap, service
 * switches, tier bounds and delays in milliseconds. Base copies isProduction and uses
 * BACKEND_DOMAIN_TESTBED to choose where requests go.
 */
package com.melrato.keybutler.ota;

public class Config {

	public static boolean isProduction = true;
	public static final String BACKEND_DOMAIN_PRODUCTION = "https://api.vendor.example";
	public static final String BACKEND_DOMAIN_TESTBED = "";
	public static final String FRONTEND_DOMAIN = "http://www.vendor.example/app/";
	public static final String GCM_SENDER_ID  = "YOUR_GCM_SENDER_ID";


	public static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String LOG_VERSION = "1";
	public static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";   //ISO8601 format
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";   //ISO8601 format
	public static final int MAX_EVENT_COUNT = 1000;

	/**
	 * Computed once when Config is initialised, so assigning isProduction later does not change
	 * it; with isProduction true, logging is off.
	 */
	public static final boolean ENABLE_LOGGING = isProduction == false;
    public static final boolean ENABLE_GENERAL_SERVICE = true;
	public static final boolean ENABLE_PENDING_REQUEST_SERVICE = true;
	public static final boolean ENABLE_EVENT_PUSHING_SERVICE = true;
	public static final boolean ENABLE_EVENT_POLLING_SERVICE = true;

	/**
	 * Upper bounds of three tiers; the old tier is capped at Integer.MAX_VALUE, so it takes every
	 * larger count.
	 */
	public static final int GENERATION_YOUNG_MAX = 10;
	public static final int GENERATION_MIDDLE_MAX = 100;
	public static final int GENERATION_OLD_MAX = Integer.MAX_VALUE;

	/**
	 * 1000 * 60 * 15 is 900,000 ms, 15 minutes; the largest, 1000 * 60 * 60 * 25 = 90,000,000,
	 * still fits in an int.
	 */
	public static final int POLLER_NORMAL_DELAY = 1000 * 60 * 15;
	public static final int POLLER_FIRST_DELAY = 1000 * 30;
	public static final int SENDER_FIRST_DELAY = 1000 * 60; //1 min
	public static final int SENDER_YOUNG_DELAY = 1000 * 60 * 5; //5 min
	public static final int SENDER_MIDDLE_DELAY = 1000 * 60 * 60; //1 hr
	public static final int SENDER_OLD_DELAY = 1000 * 60 * 60 * 25; //25 hr
	public static final int GENERAL_FIRST_DELAY = 1000 * 60 * 2; // 2 min
	public static final int GENERAL_NORMAL_DELAY = 1000 * 60 * 60 * 25; // 25 hr

}
