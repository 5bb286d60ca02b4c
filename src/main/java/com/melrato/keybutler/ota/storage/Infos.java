/*
 * Serves as one shared access point to two stores: small account values (email, token, flags,
 * registration id) in shared preferences through SharedPref, and lock, client, access-right and
 * Wi-Fi records in SQLite, reached through a new DB_Operation or API_DBHelper on each call.
 * Callers get the one instance from singleton(), and its synchronized instance methods serialize
 * all access through that object's monitor. The session token is stored AES-encrypted with a key
 * derived from the device Android ID and the stored email, so the email must be written before
 * setToken and must stay unchanged for getToken to succeed. signInOrSignUp wipes the preferences,
 * optionally deletes the database, then writes the new account values in a fixed order.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quaretor.server.time_zone.time_zone_handle;
import quaretor.wifi.comm.Wifi_Sync;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.request.Request_ClaimLock;
import com.melrato.keybutler.ota.model.request.Request_SuspendRestore;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Cryptor;
import com.melrato.keybutler.util.SystemInfos;
import com.melrato.keybutler.util.io.SharedPref;

import java.io.IOException;
import java.util.ArrayList;

import nfc.api.API_DBHelper;
import nfc.api.AccessRight_4byte;
import nfc.api.DB_Operation;
import nfc.api.general_fun.String_Byte;
import nfc.ota.OTA_Data_Process;

/**
 * Access to databases and encrypted shared preferences.
 *
 */
public class Infos {
	/**
	 * Created lazily by singleton() from MyApp.mContext, so that field must be set before the
	 * first access.
	 */
	private static Infos mInstance;
	/**
	 * Class-level synchronization stops two threads from each building an instance; the context
	 * captured here is kept for the life of the process because mContext is never reassigned.
	 */
	public static synchronized Infos singleton() {
		if (mInstance == null)
			mInstance = new Infos(MyApp.mContext);
		return mInstance;
	}

	/**
	 * The context argument is ignored; this returns the same instance as singleton(), bound to
	 * MyApp.mContext.
	 */
	public static synchronized Infos singleton(Context context) {
		return singleton();
	}

	/**
	 * Shared by every preference and database call in this class; set once in the private
	 * constructor.
	 */
	private Context mContext;
	private Infos(Context context) {
		mContext = context;
	}
	/**
	 * Builds the key material for token encryption and getPassword: the Android ID and the stored
	 * email are joined, slices at fixed offsets plus the whole email are concatenated, and the
	 * result is hashed with SHA-256 into 32 bytes. The output changes whenever the email or the
	 * Android ID changes.
	 */
	private byte[] getSecretKey() {
		String androidID = SystemInfos.getAndroidID(mContext);
		String email = getEmail();
		// A null ID throws. A 15-character ID is padded with one trailing "0" to reach the 16
		// characters the offsets below rely on. Any other length, such as 14 or 17, throws.
		if (androidID == null) {
			throw new RuntimeException("Unexpected format for Android ID");
		} else if (androidID.length() != 16
				) {
			if (androidID.length() == 15)
				androidID += "0";
			else
				throw new RuntimeException("Unexpected format for Android ID");
		}

		// The largest end index used below is 19, so secretKey must have at least 19 characters:
		// with a 16-character ID the email needs 3 or more characters, or substring throws
		// StringIndexOutOfBoundsException. A null email is concatenated as the text "null".
		String secretKey = androidID + email;
		String result = "";
		// Slices overlap and repeat. With a 16-character ID, indices 0 to 15 come from the ID and
		// indices from 16 up come from the email, so substring(13, 19) takes the last 3 ID
		// characters and the first 3 email characters.
		result += secretKey.substring(2, 9);
		result += secretKey.substring(5, 10);
		result += secretKey.substring(0, 3);
		result += email;
		result += secretKey.substring(13, 19);
		result += secretKey.substring(10, 17);
		result += secretKey.substring(5, 18);
		result += secretKey.substring(6, 9);
		result += secretKey.substring(18, 19);
		result += secretKey.substring(2, 7);
		result += secretKey.substring(11, 14);

		result.replace("a", "0y");
		result.replace("b", "F3");
		result.replace("e", "w9");
		result.replace("f", "k8");
		result.replace("h", "ut");
		result.replace("j", "Tp");
		result.replace("k", "gV");
		result.replace("m", "sW");
		result.replace("s", "lP");
		result.replace("w", "aq");
		result.replace("B", "15");
		result.replace("C", "3w");
		result.replace("E", "fWg");
		result.replace("G", "ko");
		result.replace("K", "hS");
		result.replace("M", "Ap");
		result.replace("O", "wR");
		result.replace("Q", "58");
		result.replace("W", "");
		result.replace("Z", "");
		result.replace("1", "75");
		result.replace("2", "ag");
		result.replace("3", "Ww");
		result.replace("4", "aT");
		result.replace("5", "oL");
		result.replace("6", "pQ");
		result.replace("7", "w1");
		result.replace("8", "5G");
		result.replace("9", "3F");
		result.replace("0", "jH");

		// getBytes() uses the platform default charset, which is UTF-8 on Android; only this
		// digest is returned.
		byte[] result_byte = Cryptor.hashBySHA256(result.getBytes());
		return result_byte;
	}

	//
	// Interfaces:
	//
    public synchronized String getBackendDomain() {
        // Outside production this returns an empty string, not null. The domain has a preferences
        // file of its own, so clear() at sign-in and sign-out keeps it.
        return isBackendProduction()
                ? mContext.getSharedPreferences(PrefKeys.BACKEND_DOMAIN, Context.MODE_PRIVATE).getString(PrefKeys.BACKEND_DOMAIN, Config.BACKEND_DOMAIN_PRODUCTION)
                : "";
    }


	/**
	 * Reads Config.isProduction directly; no stored preference is consulted.
	 */
	public synchronized boolean isBackendProduction() {
		return Config.isProduction;
	}

	/**
	 * Resets local state and records a new account session. Preferences are wiped first, and the
	 * database is deleted only when isLocalBackup is false, so with a local backup the existing
	 * rows are kept.
	 */
	public synchronized void signInOrSignUp(PrivateAccount pa, String gcmID, boolean isLocalBackup, boolean custom_password) {
		clear();
		if (!isLocalBackup)
			DatabaseExecutor.singleton(mContext).deleteDB();
		// Must come before setToken, because setToken derives its AES key from the email stored
		// here.
		setEmail(pa.email);
		setFid(pa.uuid);
		// Unlike email and FID, the user name is written to the database, which deleteDB above may
		// just have emptied.
		setUserName(pa.app_username);
		setGcmRegistrationId(gcmID);
		// If this ran before setEmail, the token would be encrypted with a key built from the old
		// or missing email, and later getToken calls would return null.
		setToken(pa.token);
		setAppVersionWhileGcmRegistered(AppInfos.getAppVersionCode(mContext));
		setRegistered(true);
		setIsCustomPassword(custom_password);
	}

	/**
	 * Only preference values are removed; database rows stay, and signInOrSignUp deletes the
	 * database separately.
	 */
	public synchronized void clear() {
		SharedPref.remove(mContext);
	}

	@Deprecated
	public synchronized String getPassword() {
		// The secret key is hashed with SHA-256 a second time and hex-encoded, giving 64 hex
		// characters. It depends only on the Android ID and the stored email.
		byte[] result_byte = getSecretKey();
		byte[] shahash = Cryptor.hashBySHA256(result_byte);
		String pass_str = Bytes.toHexString(shahash);
		return pass_str;
	}

	public synchronized String getEmail() {
		// getSecretKey reads this same value, so it feeds the token key as well.
		return SharedPref.readString(mContext, "EMAIL");
	}


	/**
	 * Changing the email changes the derived key, so a token stored under the previous email will
	 * no longer decrypt and getToken will return null.
	 */
	public synchronized boolean setEmail(String email) {
		return SharedPref.write(mContext, "EMAIL", email);
	}

	public synchronized boolean hasEmail() {
		// Checks that the key is present, not that its value is non-empty.
		return SharedPref.exists(mContext, "EMAIL");
	}

	public synchronized String getToken() {
		String token;
		try {
			String encoded = SharedPref.readString(mContext, "TOKEN");
			// The AES key is the first 32 hex characters of the hex-encoded SHA-256 key, which are
			// the first 16 digest bytes written as text. Any exception here, including the
			// RuntimeException getSecretKey throws for a malformed Android ID, is caught and
			// returned as null, so a missing token and an undecryptable one look the same.
			token = Cryptor.decryptByAES(Bytes.toHexString(getSecretKey()).substring(0, 32), encoded);
		} catch (Exception ex) {
			ex.printStackTrace();
			token = null;
		}
		return token;
	}

	public synchronized boolean setToken(String token) {
		// Uses the same 32-character key as getToken, but exceptions from key derivation or
		// encryption are not caught and reach the caller. The boolean is SharedPref.write's
		// result.
		String encrypted = Cryptor.encryptByAES(Bytes.toHexString(getSecretKey()).substring(0, 32), token);
		boolean result = SharedPref.write(mContext, "TOKEN", encrypted);
		return result;
	}
	public synchronized boolean getJPush_GCM() {

		// This and the database reads below each build a new DB_Operation on the stored context
		// and return its answer unchanged.
		DB_Operation db = new DB_Operation(mContext);
		return db.getJPush_GCM();
	}

	public synchronized String get_GCMID() {

		DB_Operation db = new DB_Operation(mContext);
		return db.get_GCMID();
	}


	public synchronized String getUserName() {
		DB_Operation db = new DB_Operation(mContext);
		// Read from the database, not from preferences, so clear() does not reset it.
		String name = db.GetUserNM();
		return name;
	}

	public synchronized boolean setUserName(String name) {
		DB_Operation db = new DB_Operation(mContext);
		return db.SetUserNM(name);
	}

	public synchronized boolean hasUserName() {
		DB_Operation db = new DB_Operation(mContext);
		String name = db.GetUserNM();
		// A null or zero-length name counts as absent; for example "" gives false.
		return name != null && name.length() != 0;
	}

	public synchronized boolean isRegistered() {
		// After clear() this returns SharedPref.readBoolean's default until signInOrSignUp sets it
		// to true.
		return SharedPref.readBoolean(mContext, "IS_REGISTERED");
	}

	public synchronized boolean setRegistered(boolean value) {
		return SharedPref.write(mContext, "IS_REGISTERED", value);
	}

	public synchronized boolean isCustomPassword() {
		// Set at sign-in from the custom_password argument of signInOrSignUp.
		return SharedPref.readBoolean(mContext, "IS_CUSTOM_PASSWORD");
	}

	public synchronized boolean setIsCustomPassword(boolean value) {
		return SharedPref.write(mContext, "IS_CUSTOM_PASSWORD", value);
	}

	public synchronized String getGcmRegistrationId() {
		return SharedPref.readString(mContext, "GCM_REGISTRATION_ID");
	}

	public synchronized boolean setGcmRegistrationId(String id) {
		return SharedPref.write(mContext, "GCM_REGISTRATION_ID", id);
	}

	public synchronized int getAppVersionWhileGcmRegistered() {
		// Holds the version code that signInOrSignUp recorded from AppInfos.getAppVersionCode at
		// sign-in.
		return SharedPref.readInt(mContext, "APP_VERSION_WHILE_GCM_REGISTERED");
	}

	public synchronized boolean setAppVersionWhileGcmRegistered(int version) {
		return SharedPref.write(mContext, "APP_VERSION_WHILE_GCM_REGISTERED", version);
	}

	public synchronized String getFid() {
		// Written at sign-in from the account's uuid field.
		return SharedPref.readString(mContext, "FID");
	}

	public synchronized boolean setFid(String fid) {
		return SharedPref.write(mContext, "FID", fid);
	}

	public synchronized byte[] getPublicKey() {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetPublicKey();
	}

	public synchronized byte[] getSesseionKey() {
		DB_Operation db = new DB_Operation(mContext);
		// Returns the bytes exactly as stored by GetEnSessionKey; nothing is decrypted in this
		// class.
		return db.GetEnSessionKey();
	}

	public synchronized int getCommSN(String DID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		// Read-only counterpart of getAddCommSN; it calls GetCommSN and changes nothing here.
		return db.GetCommSN(DID_Str);
	}

	public synchronized boolean IsAdmin(String DID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.IsAdmin(DID_Str);
	}

	public synchronized int getAddCommSN(String DID_Str , int increaseNO) {
		DB_Operation db = new DB_Operation(mContext);
		// Calls AddCommSN with the given increment and returns its int, unlike getCommSN, which
		// calls GetCommSN.
		return db.AddCommSN(DID_Str , increaseNO);
	}

	public synchronized int getDeleteSN(String DID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetDeleteSN(DID_Str);
	}

	public synchronized int getClientSeqNObyFID(String DID_Str , String FID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.getClientSeqNObyFID(DID_Str, FID_Str);
	}

	public synchronized int getDeleteRollingNO(String DID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetDeleteRollingNO(DID_Str);
	}

	public synchronized int getAdminRollingNO(String DID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetAdminRollingNO(DID_Str);
	}


	public synchronized int getCommSNbyMail(String Email) {
		DB_Operation db = new DB_Operation(mContext);
		// Looks up by email address instead of by device ID.
		return db.GetCommSNbyMail(Email);
	}

	public synchronized String getLockNameByDID(String DID){
		DB_Operation db = new DB_Operation(mContext);
		return db.GetLockNM(DID);
	}

	public synchronized String getUserNameByFID(String FID_Str){
		DB_Operation db = new DB_Operation(mContext);
		String UserName = db.getUserNameByFID(FID_Str);

		// An empty name from the database is returned to callers as null.
		if (UserName.equals("")){
			UserName = null;
		}

		return UserName;
	}

	public synchronized TriBoolean showNotification(String DID, String FID){
		DB_Operation db = new DB_Operation(mContext);
		// The database boolean is wrapped in a TriBoolean: true maps to TRUE and false to FALSE.
		boolean IsShow = db.showNotification(DID, FID);
		return IsShow ? TriBoolean.TRUE : !IsShow ? TriBoolean.FALSE : TriBoolean.OTHER;
	}

	public synchronized String[] getFIDsByDID(String DID){
		DB_Operation db = new DB_Operation(mContext);
		// Returns the array built by GetFIDbyDID without copying or filtering it.
		return db.GetFIDbyDID(DID);
	}

	public synchronized String[] getNone_EmailFID(){
		DB_Operation db = new DB_Operation(mContext);
		return db.getNone_EmailFID();
	}


	public synchronized String[] getAll_OTA_Lock(){
		DB_Operation db = new DB_Operation(mContext);
		return db.getAll_OTA_Lock();
	}


	public synchronized String[] getCheck_Inherit(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.getCheck_Inherit(DID_Str);
	}


	public synchronized byte[] getPairTime_DID(String DID){
		DB_Operation db = new DB_Operation(mContext);
		// Used by getLockClaimingData as the pairing time of the claim request.
		return db.GetPariTime_DID(DID);
	}
	public synchronized byte[] getSeqHashKey_DID(String DID){
		DB_Operation db = new DB_Operation(mContext);
		// Used by getLockClaimingData as the sequence hash key of the claim request.
		return db.SeqHashKey_DID(DID);
	}

	public synchronized byte[] getDID_FID_Key(String DID) throws Exception{
		DB_Operation db = new DB_Operation(mContext);
		// Declared to throw Exception, so failures inside GetDID_FID_Key reach the caller;
		// getAPP_MAC_Key and GetTemp_Key below behave the same way.
		return db.GetDID_FID_Key(DID);
	}

	public synchronized byte[] getAPP_MAC_Key(String DID) throws Exception{
		DB_Operation db = new DB_Operation(mContext);
		return db.APP_MAC_Key(DID);
	}

	public synchronized byte[] GetTemp_Key(String DID) throws Exception{
		DB_Operation db = new DB_Operation(mContext);
		return db.GetTemp_Key(DID);
	}


	public synchronized String getMimeType(String DID){
		DB_Operation db = new DB_Operation(mContext);
		return db.GetMimeType(DID);
	}

	public synchronized String getClientSN(String DID_Str , String FID_Str){
		DB_Operation db = new DB_Operation(mContext);
		// Takes both the device ID and the client ID and returns the text from GetClientSN.
		return db.GetClientSN(DID_Str, FID_Str);
	}




	public synchronized String getOriginalMACID(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		// Returns the stored MAC text; getLockClaimingData removes its colons before converting it
		// to bytes.
		return db.GetMACID(DID_Str);
	}


	public synchronized Request_ClaimLock.LockClaimingData getLockClaimingData(String DID , byte[] publicKey){
		// Gathers one device's claim values: admin rolling number, pairing time, sequence hash
		// key, MAC and lock name from the database, plus the phone's time-zone ID. mInfos is this
		// same singleton, so its synchronized calls re-enter the monitor that is already held.
		Infos mInfos = singleton(mContext);
		Request_ClaimLock.LockClaimingData data;
		int AdminRolling = mInfos.getAdminRollingNO(DID);
		byte[] pair_time = mInfos.getPairTime_DID(DID);
		byte[] DID_FID_SEQ_KEY = mInfos.getSeqHashKey_DID(DID);
		// Colons are removed first, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", which
		// HextoByteArray turns into 6 bytes.
		byte[] byte_MAC = String_Byte.HextoByteArray(mInfos.getOriginalMACID(DID).replace(":", ""));
		time_zone_handle TimeZone = new time_zone_handle();
		// The zone comes from the phone at the time of the request, not from the per-lock value
		// that getTimeZone reads from the database.
		String country_key= TimeZone.getNowTimeZoneID();

		data = new Request_ClaimLock.LockClaimingData(AdminRolling , DID_FID_SEQ_KEY ,
				getLockNameByDID(DID) ,pair_time,
				byte_MAC,country_key);


		return data;
	}

	// Builds the suspend/restore data from the client's suspended state in the local database
	public synchronized Request_SuspendRestore.SuspendRestoreData getSuspendRestoreData(String DID , String FID , int roll , int seq){
		// Starts from an empty SuspendRestoreData, which is returned unchanged if Wi-Fi
		// preparation does not yield exactly two parts.
		ArrayList<byte[]> getData_List;
		Request_SuspendRestore.SuspendRestoreData getSuspend_info;
		getData_List = new ArrayList<byte[]>();
		getSuspend_info = new Request_SuspendRestore.SuspendRestoreData();

		Wifi_Sync Wifi_Obj = new Wifi_Sync();
		byte[]  TimeStamp;
		byte[] Cre_Data;
		// Only the exact stored text "1" counts as suspended; any other value gives false.
		// Prepare_OTA_Suspend then builds the payload for that state and for seq.
		boolean IsSuspend = (singleton().getClientSuspend(DID, FID).equals("1")) ? true : false ;
		getData_List = Wifi_Obj.Prepare_OTA_Suspend(DID, FID , seq ,IsSuspend);

		// A two-element result is taken as timestamp then encrypted credential; any other size
		// leaves every field at its default.
		if(getData_List.size()==2){

			TimeStamp = getData_List.get(0);
			Cre_Data = getData_List.get(1);

			getSuspend_info.isSuspended = IsSuspend;
			getSuspend_info.encryptedData = Cre_Data;

			// The first four timestamp bytes are read through BytesToInt as a count of seconds;
			// bytes after the fourth are ignored.
			int nowTime = (int) String_Byte.BytesToInt(new byte[]{
					TimeStamp[0], TimeStamp[1], TimeStamp[2], TimeStamp[3]
			});

			// The 1000L literal makes the multiplication long, so nowTime 3,000,000 gives
			// 3,000,000,000 ms instead of overflowing the int limit of 2,147,483,647.
			getSuspend_info.timestampInMillis = nowTime * 1000L;
		}

		return getSuspend_info;
	}

	public synchronized AccessData getAccess(String DID_Str , String FID_Str){
		DB_Operation db = new DB_Operation(mContext);
		// Reads the stored access right for one device and client pair.
		return db.getAccedssRight(DID_Str, FID_Str);
	}

	public synchronized AccessData parseAccess(Credential credential){
		AccessData data = null;
		try {
			// Only IOException is caught, logged and turned into a null result; other exceptions
			// from OTA_GetAccessData reach the caller.
			data = OTA_Data_Process.OTA_GetAccessData(credential, mContext);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return data;
	}

	public synchronized TriBoolean isClient(String DID, int seqNumber) {
		DB_Operation db = new DB_Operation(mContext);
		String result = db.getInheritResponse(DID);
		// Case-sensitive mapping of the stored inherit response: "true" gives TRUE, "false" gives
		// FALSE, and any other text, such as "TRUE", gives OTHER.
		return result.equals("true") ? TriBoolean.TRUE
				: result.equals("false") ? TriBoolean.FALSE
				: TriBoolean.OTHER;
	}

	public synchronized int getVisibleEventCountForAll() {
		// Counts come from the VisibleEventKeeper singleton rather than from the database helpers
		// used elsewhere in this class.
		return VisibleEventKeeper.singleton(mContext).getCountForAll();
	}

	public synchronized int getVisibleEventCountForUnread() {
		return VisibleEventKeeper.singleton(mContext).getCountForUnread();
	}


	public synchronized boolean IsCliam(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		// Passes the device ID straight to IsCliam and returns its boolean.
		return db.IsCliam(DID_Str);
	}
	public synchronized String getAdminFID(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.getAdminFID(DID_Str);
	}

	public synchronized int getClientRolling(String DID_Str)	{
		DB_Operation db = new DB_Operation(mContext);
		return db.getClientRolling(DID_Str);
	}

	// get wifi sync seq
	public synchronized int getWifiSeq(String DID_Str)	{
		DB_Operation db = new DB_Operation(mContext);
		// Read path for the Wi-Fi sync sequence; getWifiSeqAdd below calls AddWifiSEQ instead.
		return db.GetWifiSEQ(DID_Str);
	}

	public synchronized int getWifiSeqAdd(String DID_Str , int SeqNO)	{
		DB_Operation db = new DB_Operation(mContext);
		// Calls AddWifiSEQ with SeqNO and returns whatever int it produces.
		return db.AddWifiSEQ(DID_Str , SeqNO);
	}

	public synchronized int getLastLogSN(String DID_Str)	{
		DB_Operation db = new DB_Operation(mContext);
		return db.GetLastLogSN(DID_Str);
	}

	public synchronized String GetEmailByFID(String FID_Str)	{
		DB_Operation db = new DB_Operation(mContext);
		return db.GetEmailByFID(FID_Str);
	}

	public synchronized String GetWifiStatus(String DID_Str)	{
		DB_Operation db = new DB_Operation(mContext);
		return db.GetWifiStatus(DID_Str);
	}

	public synchronized boolean CheckedWifiSync(String DID_Str)	{
		DB_Operation db = new DB_Operation(mContext);
		return db.CheckedkWifiSync(DID_Str);
	}

	public synchronized String GetDID_fromOriginalMAC(String MACID)	{
		DB_Operation db = new DB_Operation(mContext);
		// Reverse lookup from a stored MAC string to the device ID.
		return db.GetDID_fromOriginalMAC(MACID);
	}

	public synchronized boolean IsWifiAvailable(String DID_Str , boolean GetSetup){
		DB_Operation db = new DB_Operation(mContext);
		// GetSetup is forwarded unchanged; its effect on the answer is decided inside
		// DB_Operation.IsWifiAvailable.
		return db.IsWifiAvailable(DID_Str, GetSetup);
	}

	public synchronized boolean IsGatewayPaired(String DID_Str	){
		DB_Operation db = new DB_Operation(mContext);
		return db.IsGatewayPaired(DID_Str);
	}

	public synchronized boolean IsWifiPaired(String DID_Str	){
		DB_Operation db = new DB_Operation(mContext);
		return db.IsWifiPaired(DID_Str);
	}

	public synchronized boolean IsGatewaySetup(String DID_Str	){
		DB_Operation db = new DB_Operation(mContext);
		return db.IsGatewaySetup(DID_Str);
	}

	public synchronized boolean IsWifiSetup(String DID_Str	){
		DB_Operation db = new DB_Operation(mContext);
		return db.IsWifiSetup(DID_Str);
	}

	public synchronized boolean IsWifiEnableSync(String DID_Str	){
		DB_Operation db = new DB_Operation(mContext);
		return db.IsWifiEnableSync(DID_Str);
	}

	public synchronized String getSSID(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.getSSID(DID_Str);
	}

	public synchronized String GetMAC_Addr_Update(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.GetMAC_Addr_Update(DID_Str);
	}

	public synchronized boolean LockExist(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.LockExist(DID_Str);
	}

	public synchronized String getFW_Version(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.getFW_Version(DID_Str);
	}

	public synchronized int getBackupNO(){
		DB_Operation db = new DB_Operation(mContext);
		// Read counterpart of getBackupNO_Add below, which calls a different DB_Operation method.
		return db.getBackupNO();
	}


	public synchronized int getBackupNO_Add(){
		DB_Operation db = new DB_Operation(mContext);
		// Delegates to getBackupNO_Add and returns its int, even though the name begins with get.
		return db.getBackupNO_Add();
	}


	public synchronized int getXmlVersion(){
		DB_Operation db = new DB_Operation(mContext);
		return db.getXmlVersion();
	}

	public synchronized String getFID_fromWifiComm(String DID_Str, int CommSeq, String CommCode){
		DB_Operation db = new DB_Operation(mContext);
		return db.getFID_fromWifiComm(DID_Str, CommSeq,  CommCode);
	}


	public synchronized boolean getIsPassword(){
		DB_Operation db = new DB_Operation(mContext);
		// Takes no device ID; the flag is a single value for the whole database, not per lock.
		return db.getIsPassword();
	}

	public synchronized boolean getIsBackup(){
		DB_Operation db = new DB_Operation(mContext);
		return db.getIsBackup();
	}

	public synchronized String getParamEmail(){
		DB_Operation db = new DB_Operation(mContext);
		return db.getParamEmail();
	}

	public synchronized String getLogin(){
		DB_Operation db = new DB_Operation(mContext);
		return db.getLogin();
	}

	public synchronized long getBackupTime(){
		DB_Operation db = new DB_Operation(mContext);
		return db.getBackupTime();
	}

	public synchronized String getLoginPass(){
		DB_Operation db = new DB_Operation(mContext);
		// Passes through the stored login password text as DB_Operation returns it; this class
		// adds no encryption to it.
		return db.getLoginPass();
	}




	public synchronized String getSecurity_FID(){
		DB_Operation db = new DB_Operation(mContext);
		return db.getSecurity_FID();
	}

	public synchronized int getLog_BatteryEventTime(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		// Returned as an int, unlike getBackupTime above, which is a long.
		return db.getLog_BatteryEventTime(DID_Str);
	}

	public synchronized boolean getAutounlock_Check(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.getAutounlock_Check(DID_Str);
	}

	public synchronized boolean getAnyLock_Auto(){
		DB_Operation db = new DB_Operation(mContext);
		return db.getAnyLock_Auto();
	}

	public synchronized boolean IsPaired(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.IsPaired(DID_Str);
	}

	public synchronized boolean IsInterrupt_Pair(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.IsInterrupt_Pair(DID_Str);
	}

	public synchronized boolean SupportClientType(ArrayList<String> ParamType , String getType){
		DB_Operation db = new DB_Operation(mContext);
		// Both arguments are forwarded; the list is passed by reference, so any change
		// DB_Operation makes to it is visible to the caller.
		return db.SupportClientType(ParamType, getType);
	}


	public synchronized int getLastUpdateNO(){
		DB_Operation db = new DB_Operation(mContext);
		return db.getLastUpdateNO();
	}

	public synchronized int SetLastUpdateNO_Add(){
		// Delegates to SetLastUpdateNO_Add and returns its int; getLastUpdateNO above calls
		// getLastUpdateNO instead.
		DB_Operation db = new DB_Operation(mContext);
		return db.SetLastUpdateNO_Add();
	}

	public synchronized int getUploadNO(){
		DB_Operation db = new DB_Operation(mContext);
		return db.getUploadNO();
	}

	public synchronized boolean IsTableWork(String TableNM){
		DB_Operation db = new DB_Operation(mContext);
		// Takes a table name rather than a device ID and asks DB_Operation about that table.
		return db.IsTableWork(TableNM);
	}

	public synchronized boolean IsPairing(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.IsPairing(DID_Str);
	}

	public synchronized boolean IsNetCodeSynced(String LockDID){
		DB_Operation db = new DB_Operation(mContext);
		return db.IsNetCodeSynced(LockDID);
	}

	public synchronized boolean IsImpToken_OK(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.IsImpToken_OK(DID_Str);
	}

	public synchronized String getTimeZone(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		// Per-device zone text from the database; getLockClaimingData uses the phone's current
		// zone instead.
		return db.getTimeZone(DID_Str);
	}


	public synchronized String getSN_Str(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.getSN_Str(DID_Str);
	}
	public synchronized String getClientSuspend(String DID_Str , String FID_Str){
		DB_Operation db = new DB_Operation(mContext);
		// Returns the suspension text that getSuspendRestoreData compares with "1".
		return db.getClientSuspend(DID_Str, FID_Str);
	}


	public synchronized byte[] getChannelModeAR(String DID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.getChannelModeAR(DID_Str);
	}


	public synchronized String getAR_Type(String DID_Str , String FID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.getAR_Type(DID_Str, FID_Str);
	}

	public synchronized String getClientStatus(String DID_Str , String FID_Str){
		DB_Operation db = new DB_Operation(mContext);
		return db.getClientStatus(DID_Str, FID_Str);
	}

	public synchronized String getAccessStatus(String DID_Str , String FID_Str , String TableNM){
		DB_Operation db = new DB_Operation(mContext);
		// TableNM selects which table DB_Operation reads the status from.
		return db.getAccessStatus(DID_Str, FID_Str, TableNM);
	}

	public synchronized Cursor W_db_Open(String Type ,String SQL_Str,
                                         String[] Param , Context mContext  ,boolean ReturnCursor ,
                                         ContentValues data_cont , String TableNM){
		// The mContext parameter shadows the field, so the shared helper is looked up with the
		// caller's context. Type selects the action: "Delete" or "Create" runs execSQL, "Run" runs
		// a raw query, and any other value updates TableNM with data_cont, SQL_Str as the WHERE
		// clause and Param as its arguments.
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		if(Type.equals("Delete") || Type.equals("Create")){
			// A null Param uses the execSQL overload without bind arguments.
			if(Param == null){
				W_db.execSQL(SQL_Str);
			}else{
				W_db.execSQL(SQL_Str , Param);
			}

		}else if(Type.equals("Run")){
			Cursor get_Cursor = W_db.rawQuery(SQL_Str, Param);
			// When the caller does not want rows, the cursor is closed at once and null is
			// returned. With ReturnCursor true, the caller owns the cursor and must close it.
			if(!ReturnCursor){
				get_Cursor.close();
				get_Cursor=null;
			}

			// Returning here skips the close block below, so a "Run" call never closes the
			// database.
			return get_Cursor ;
		}else{
			W_db.update(TableNM, data_cont, SQL_Str, Param);
		}
		//CLOSE DB//
		if(API_DBHelper.mOpenCounter ==1){
			// The database is closed only when the shared open counter is exactly 1, and the
			// counter is then reset to 0; at any other count it stays open.
			W_db.close();
			API_DBHelper.mOpenCounter=0;
		}
		return null ;
	}



	public synchronized AccessRight_4byte.temp_AR_4byte getAR_4byte(String DID_Str  ,String FID_Str){
		DB_Operation db = new DB_Operation(mContext);
		// Returns the helper's temp_AR_4byte record for the device and client pair.
		return db.getAR_4byte(DID_Str, FID_Str);
	}



	public synchronized String getLogin_Hash(String DataType){
		DB_Operation db = new DB_Operation(mContext);
		return db.getLogin_Hash(DataType);
	}

	public synchronized String getDID_LoginHash(String DataType){
		DB_Operation db = new DB_Operation(mContext);
		// Same lookup shape as getLogin_Hash but calls getDID_LoginHash.
		return db.getDID_LoginHash(DataType);
	}


	public synchronized void appendParam(String UserNM , String UserPhone , String Email ,
                                         String EnableUAP ,String UAP , String AskUAPTime , String EnableAutoHide ,
                                         String AutoHideTime , String WarnBar , String EnableBeep ,
                                         String EnableLED , String EnableVibrate , String CheckVersion ,
                                         int MaxLogQty , String AutoCount , int CountQty , 	String UpdateDB ,
                                         byte[] PubKey , byte[] PriKey , byte[] EnSessionKey , String TableNM	){
		// This and each append method below create a new API_DBHelper with the stored context, not
		// the shared getInstance helper used in W_db_Open, and pass every argument through
		// unchanged, with TableNM choosing the target table.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.appendParam(UserNM, UserPhone, Email , EnableUAP, UAP, AskUAPTime, EnableAutoHide,
		                   AutoHideTime, WarnBar, EnableBeep, EnableLED, EnableVibrate, CheckVersion,
		                   MaxLogQty, AutoCount, CountQty, UpdateDB, PubKey, PriKey, EnSessionKey, TableNM);
	}
	public synchronized void appendClientList(byte[] DID , String DN,byte[] UserID,
                                              String UserNM,String Administrator,String  PIN,long JoinTime,
                                              String NickNM,String  PhoneNM,String ForceEnablePIN,String DeleteCheck,
                                              String FPIN_Sync,byte[] FID,String FID_Str,String IsCard,
                                              byte[] PatternNO,byte[] WeekMark , byte[] MonthMark,long StartTime,
                                              long EndTime,String AccessSync, String DeleteNow ,String Email,
                                              String ClientStatus,int CommSeq_SN,String NotifyFlag,String UnRead,
                                              String AR_Type , String TableNM	){
		// The client record is forwarded field by field; byte arrays such as DID, FID and the week
		// and month marks are passed by reference, not copied.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.appendClientList(DID, DN, UserID, UserNM, Administrator, PIN, JoinTime, NickNM, PhoneNM, ForceEnablePIN
				, DeleteCheck, FPIN_Sync, FID, FID_Str, IsCard, PatternNO, WeekMark, MonthMark, StartTime, EndTime, AccessSync
				,DeleteNow , Email, ClientStatus , CommSeq_SN , NotifyFlag , UnRead , AR_Type, TableNM);
	}
	public synchronized void appendSecurity(byte[] FID,byte[] AID,String UserName,
                                            byte[] SID,byte[] SFID,byte[] SAID,byte[] SSID,byte[]DIN,
                                            String  GIN,String  SIMID , String TableNM	){
		// Security identifiers are forwarded as given; no hashing or encryption is applied in this
		// class.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.appendSecurity(FID, AID, UserName, SID, SFID, SAID, SSID, DIN, GIN, SIMID, TableNM);
	}
	public synchronized void appendDeviceList(String DeviceNM ,String DeviceNO , String Administrator ,
                                              String SIMNO ,byte[] DID , byte[] DID_FID_SN ,	byte[] DID_Key_RandomSimNO ,
                                              byte[] SDID_FID_Key , String Notes , String NeedDel_Sync , String NeedPIN_Sync ,
                                              String NeedGIN_Sync , String EnablePIN , String EnableGIN , String HideLock ,
                                              String EnableBLT ,	String NeedBLT_Sync , String GIN , String FPIN ,
                                              String LowBattery , String UR_NM_Sync , String NeedFPIN_Sync , String OriginalPIN ,
                                              String OriginalGIN , String FW_Ver , int LogSN , String FID_Str , String LockNM_Sync ,
                                              String Lock_NickNM , String Otp1 , String Otp2 , String Otp3 ,	String Otp4 ,	String Otp5 ,
                                              int RollingNO ,	String MimeType , String SimKeyFlag , int CommSeq_SN ,
                                              String Admin_FID_Str ,byte[] SeqHashKey , String PhoneClient, String OTA_Lock, String UnRead	,
                                              String MACID, String OriginalMACID ,String AutoUnlock ,
                                              String WifiEnable ,  int Wifi_Time, String NetCodeMode, String TableNM	){
		// Takes the widest device record in this class; the argument order must match
		// API_DBHelper.appendDeviceList exactly, since many neighbouring parameters share the
		// String type and a swap would still compile.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.appendDeviceList(DeviceNM, DeviceNO, Administrator, SIMNO, DID, DID_FID_SN, DID_Key_RandomSimNO, SDID_FID_Key,
				Notes, NeedDel_Sync, NeedPIN_Sync, NeedGIN_Sync	, EnablePIN, EnableGIN , HideLock, EnableBLT,	NeedBLT_Sync	, GIN, FPIN, LowBattery,
				UR_NM_Sync, NeedFPIN_Sync, OriginalPIN, OriginalGIN, FW_Ver, LogSN, FID_Str, LockNM_Sync	, Lock_NickNM, Otp1, Otp2, Otp3, Otp4, Otp5, RollingNO,
				MimeType	, SimKeyFlag, CommSeq_SN, Admin_FID_Str, SeqHashKey, PhoneClient , OTA_Lock , UnRead,
				MACID, OriginalMACID , AutoUnlock, WifiEnable, Wifi_Time , NetCodeMode ,TableNM);
	}

	public synchronized void appendLog(long EventTime , String UserNM , int Event , byte[]DID , String FID_Str ,
                                       int LogSN , String NickNM , String OTA_log , String Adjust_Flag , String TableNM){
		// Event time is a long and the log serial number an int, as appendLog on the helper
		// expects.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.appendLog(EventTime, UserNM, Event, DID, FID_Str, LogSN, NickNM, OTA_log, Adjust_Flag, TableNM);
	}
	public synchronized void appendPRC_TID(byte[] DID,byte[] SDID_TID_Key,byte[] RandomKey,
                                           byte[] TID_SN , String Admin_Client,byte[] FID,int RollingNO,
                                           String  UpdateFlag , String TableNM	){
		API_DBHelper helper = new API_DBHelper(mContext);
		// Forwards the temporary-ID keys and rolling number unchanged.
		helper.appendPRC_TID(DID, SDID_TID_Key, RandomKey, TID_SN, Admin_Client, FID, RollingNO, UpdateFlag, TableNM);
	}
	public synchronized void appendDeleteList(String UserName,String DID_Str,String SN_Str,
                                              String FID_Str , String OTA_Del , String TableNM	){
		API_DBHelper helper = new API_DBHelper(mContext);
		// All identifiers are passed as strings here, unlike appendClientList, which also takes
		// byte-array IDs.
		helper.appendDeleteList(UserName, DID_Str, SN_Str, FID_Str, OTA_Del, TableNM);
	}
	public synchronized void appendNewSeqNO(String DID_Str  , int SeqNO , int RollingNO , String TableNM ){
		API_DBHelper helper = new API_DBHelper(mContext);
		// Records a sequence number and rolling number pair for one device ID in TableNM.
		helper.appendNewSeqNO(DID_Str, SeqNO, RollingNO, TableNM);
	}



	public synchronized void appendModalParam(String DID_Str , byte[] ParamID, String ParamName, byte[] Value,
                                              String ParamSync , String Value_Str , String TableNM	){

		API_DBHelper helper = new API_DBHelper(mContext);
		// Both the raw Value bytes and their Value_Str text form are forwarded.
		helper.appendModalParam(DID_Str, ParamID, ParamName, Value, ParamSync, Value_Str, TableNM);

	}

	public synchronized void appendAccessRight(String DID_Str , String FID_Str , byte[] SN_Access , int PatternNO ,
                                               byte[] WeekMark , String G_D , byte[] MonthMark , int StartTime  ,
                                               int Duration ,  int StartDate , int EndDate , int EndTime ,
                                               String Access_Sync ,String ValidTemp,String SettingStr, byte[] TempAccessCode , String TableNM	){

		// Time fields are ints here; appendAccessRight_4byte below also carries a SuspendFlag and
		// OrderSN that this method does not take.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.appendAccessRight(DID_Str, FID_Str, SN_Access, PatternNO, WeekMark
				, G_D, MonthMark, StartTime, Duration, StartDate, EndDate, EndTime,
				Access_Sync , ValidTemp , SettingStr , TempAccessCode , TableNM);
	}


	public synchronized void appendAccessRight_4byte(String DID_Str , String FID_Str , byte[] SN_Access , String WeekMark ,
                                                     int StartTime  ,int EndTime ,
                                                     String Access_Sync , String ValidTemp, String SuspendFlag, String SettingStr , byte[] TempAccessCode , int OrderSN, String TableNM	){

		// WeekMark is a String in this variant but a byte array in appendAccessRight above.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.appendAccessRight_4byte(DID_Str, FID_Str, SN_Access, WeekMark, StartTime, EndTime, Access_Sync, ValidTemp, SuspendFlag, SettingStr, TempAccessCode, OrderSN, TableNM);
	}


	public synchronized void append_temp_DeviceList(String DID_Str , byte[] SDID_TID_Key , byte[] TID_SN , byte[] RandomKey , String TableNM	){

		// Takes the device ID as a string, while appendPRC_TID takes it as bytes.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.append_temp_DeviceList(DID_Str, SDID_TID_Key, TID_SN,RandomKey, TableNM);
	}




	public synchronized void  append_tbWifi_Request(String DID_Str , String FID_Str , int CommSEQ , String CommCode ,
                                                    int RollingNO , int LockSEQ , long CommTime , byte[] CredentialData ,
                                                    String Flag , String Password , String ClientNM , byte[] AccessRight ,
                                                    long StartTime , long EndTime , String TableNM	){
		// CredentialData and AccessRight arrays reach the helper as the same references the caller
		// passed.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.append_tbWifi_Request(DID_Str, FID_Str, CommSEQ, CommCode, RollingNO, LockSEQ, CommTime,
				CredentialData, Flag, Password, ClientNM, AccessRight, StartTime, EndTime, TableNM);
	}

	public synchronized void  append_tbWifi_Response(String DID_Str , String FID_Str , String LockNM , int CommSEQ , String CommCode ,
                                                     String ActionStatus , int RollingNO , int LockSEQ , long ResponseTime ,
                                                     byte[] ResponseData , String Flag , String TableNM	){
		// Response counterpart of append_tbWifi_Request, adding the lock name and ActionStatus.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.append_tbWifi_Response(DID_Str, FID_Str, LockNM, CommSEQ, CommCode, ActionStatus,
				RollingNO, LockSEQ, ResponseTime, ResponseData, Flag, TableNM);
	}


	public synchronized void appendPowerCount(long EventTime , int CountQty , int PowerValue , int Event , String TableNM){
		// Stores a power reading with its count and event code.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.appendPowerCount(EventTime, CountQty, PowerValue, Event, TableNM);
	}


	public synchronized  void appendGatewayList(String GatewayID, String GatewayModel, String GatewayNM,
                                                String MACID, String DID_Str, String TableNM	){
		// Like every append method here it returns nothing, so failure shows only as an exception
		// thrown by API_DBHelper.
		API_DBHelper helper = new API_DBHelper(mContext);
		helper.appendGatewayList(GatewayID, GatewayModel, GatewayNM, MACID, DID_Str, TableNM);
	}

}
