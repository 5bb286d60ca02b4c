/*
 * Handles each notification from the lock's BLE characteristic and runs a multi-step exchange over
 * the shared GlobalVar state. UpdateBLE_Status joins fragments in GlobalVar.Get_byte until the
 * length announced in byte 1 is reached. It then branches on GlobalVar.ActMode, parses the reply,
 * builds the next request into GlobalVar.Transfer_byte and sets the next ActMode. Wait_run then
 * writes that request from a background thread, and the cycle repeats on the next notification. An
 * empty ActMode ends the exchange through CloseConnect_Msg. The private static fields carry the
 * device ID, auth response and log counters from one step to the next, so only one exchange can
 * run at a time.
 */
package com.melrato.quaretor.data_handle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Message;

import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.adjustProtocol.SyncData;
import com.melrato.quaretor.adjustProtocol.SyncData_007;
import com.melrato.quaretor.adjustProtocol.SyncData_08;
import com.melrato.quaretor.adjustProtocol.Sync_Flow;
import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.API_DB_Check_Write;
import nfc.api.API_General_Fun;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Interface;
import nfc.api.Sync_Response;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Data_Process;

/**
 * All members are static, so every field keeps its value across notifications and across
 * connections until a later step overwrites it.
 */
public class BLE_UpdateData {

	/**
	 * Response bytes taken from the auth reply; Continue_Sync, Suspend_IN, GetTID_DataIN and
	 * Pass_Response reuse them in later steps.
	 */
	private static byte[] Response1;
	/**
	 * Device ID bytes from the auth reply; passed to the sync builders, Check_Status and
	 * GetTID_Result.
	 */
	private static byte[] ResponseDID;
	/**
	 * Payload length from byte 1 of the first fragment; a message is complete when the buffer
	 * holds exactly data_length + 2 bytes.
	 */
	private static int data_length = 0;
	/**
	 * Result of GetProperty_Result; GetTID_Qty reads its first element as the device's TID count.
	 */
	private static ArrayList<byte[]> TID_qty = null;
	/**
	 * Hex form of the device ID, and the key for every database lookup in this class, including
	 * getDB_LogSN and getDB_TID.
	 */
	private static String DID_Str = "";
	/**
	 * Log serial number reported by the device in the sync reply; GetLogQty compares it with the
	 * LogSN stored in the database.
	 */
	private static int Device_response_LogSN = 0;
	public static int GetLogQty;
	/**
	 * Unsigned count from the sync reply byte at OffSet + 19, from 0 to 255.
	 */
	private static int LogQty = 0;
	/**
	 * Twice the tbPRC_TID row count taken at auth time, used as the baseline for counting newly
	 * fetched TID logs.
	 */
	private static int Original_db_Log_Qty = 0;
	public static int Total_Log_Qty;
	/**
	 * Two-byte big-endian count read from the auth data; GetTID_Qty adds it to Total_Log_Qty.
	 */
	private static int DeviceLeft_Log_Qty = 0;
	public static int TapAgain = 0;
	/**
	 * Flag value compared with the auth data byte at MimeType.length() + 3 to choose the
	 * client-registration path.
	 */
	private static byte[] IsTID = new byte[] { 11 };
	/**
	 * Register reply kept between Register_Client and Register_Finish, then set back to null.
	 */
	private static byte[] tempRegisterData = null;
	/**
	 * Sync reply kept from Sync_1 for the later GetTID_Qty and CheckIfSync steps.
	 */
	private static byte[] tempSyncData = null;
	/**
	 * TID data reply kept from Sync_GetTID_DataIn so that GetTID_Done can parse it after the
	 * finish packet is answered.
	 */
	private static byte[] tempGetTID_Result = null;
	private static ParseAdvertise.Advertise_Str get_ScanData;
	public static int stepGetLogQty; //計算flow進行中產生的數字

	/**
	 * True when the device row's SN_Str is "00" or "0000"; CloseConnect_Msg passes it to
	 * DeleteClientLock.
	 */
	private static boolean IsAdmin = false;
	/**
	 * Signed byte from the sync reply at OffSet + 18. Zero lets the sync go on to the password and
	 * property steps; any other value, negatives included, repeats Continue_Sync.
	 */
	private static int ClientQty = 0;
	private static byte[][] Transfer_byte_Without = null;

	/**
	 * Called once per characteristic notification. It returns after buffering a partial message,
	 * and handles one complete message per call.
	 */
	public static void UpdateBLE_Status(
			BluetoothGattCharacteristic characteristic,
			BluetoothGatt mBluetoothGatt, String mBluetoothDeviceAddress,
			String NowAction, BluetoothAdapter mBluetoothAdapter,
			String OriginaDevicelAddr, Context mContext,
			ParseAdvertise.Advertise_Str getScanData, BluetoothLeService mBluetoothLeService) {

		byte[] data = characteristic.getValue();
		BLE_UpdateData.get_ScanData = getScanData;
		// Both counters are zeroed each time a notification arrives, before anything else is
		// checked.
		GlobalVar.MonitorCount = 0;
		GlobalVar.MonitorCount_FW = 0;
		file_stream.writeText_continue("Info", "log.txt",
				"write GlobalVar.MonitorCount: "
						+ Integer.toString(GlobalVar.MonitorCount) + "\n",
						true);
		// While goFlow is false, the notification is logged and otherwise ignored.
		if (GlobalVar.goFlow) {

			byte[] Temp_data = GlobalVar.Get_byte;
			// Earlier fragments are pending, so the new bytes are appended. For example, a 20-byte
			// buffer plus an 8-byte fragment gives a 28-byte buffer.
			if (Temp_data != null) {
				GlobalVar.Get_byte = new byte[Temp_data.length + data.length];
				for (int i = 0; i < Temp_data.length + data.length; i++) {
					if (i < Temp_data.length) {
						GlobalVar.Get_byte[i] = Temp_data[i];
					} else {
						GlobalVar.Get_byte[i] = data[i - Temp_data.length];
					}
				}
			} else {
				// First fragment of a message. Byte 1 is zero-padded into an int, so it reads as
				// unsigned: 0x1A gives 26 and the message completes at 28 bytes.
				GlobalVar.Get_byte = data;
				data_length = (int) String_Byte
						.BytesToInt(new byte[] { 0, 0, 0, data[1] });
				// This check runs only on a first fragment. It shows message 9 and stops the flow
				// without looking at ActMode.
				if (GlobalVar.Get_byte[2] == 6 && GlobalVar.Get_byte[3] != 5
						&& GlobalVar.Get_byte[4] != 6) {
					Show_Msg(9);
					GlobalVar.goFlow = false;
					GlobalVar.ActMode = "";
					return;
				}
			}
			file_stream.writeText_continue("Info", "ble_Qty.txt",
					"GlobalVar.ActMode: " + GlobalVar.ActMode + "\n", true);
			file_stream.writeText_continue("Info", "ble_Qty.txt", "getdata: "
					+ String_Byte.bytArrayToHex_Split(GlobalVar.Get_byte)
					+ "\n", true);
			// These ActMode checks run on every fragment, before the length test, so they also
			// fire on partial messages.
			if (GlobalVar.ActMode.equals("PairingFinish")) {
				Pairing_data.blePairFinishParse(GlobalVar.Get_byte, DID_Str,
						mContext);
				PureControl nowPureScan = PureControl.getInstance(
						mContext);
				nowPureScan.OnDisconnectClick("PairingFinish");
				QuaretorMain_1.UpdateBroadcast("Pairing_Finish", mContext);
			} else if (GlobalVar.ActMode.equals("Sync_1")) {
				try {
					if (!GlobalVar.ble_Comm.equals("FW_Update")) {
						CloseConnect_Msg(3, false, mContext);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (GlobalVar.ActMode.equals("AuthFinish")) {
				// Status 0x06 ends the flow. Every other status posts message 2 without
				// disconnecting, and both inner branches do the same thing.
				if (GlobalVar.Get_byte[2] == 0x06) {
					Show_Msg(9);
					GlobalVar.goFlow = false;
					GlobalVar.ActMode = "";
					return;
				} else {
					if (GlobalVar.Get_byte[2] == 0x00) {
						CloseConnect_Msg(2, false, mContext);

					} else {
						CloseConnect_Msg(2, false, mContext);

					}
				}
			}
			// Processing goes on only when the buffer length equals the announced length exactly.
			if (GlobalVar.Get_byte.length == data_length + 2) {
				
				boolean goUpdateMsg = true;
				// The 01 02 03 pattern in bytes 2 to 4 skips all ActMode handling. It triggers
				// OnLargeClick on a new PureControl rather than on the singleton.
				if (GlobalVar.Get_byte[2] == 0x01
						&& GlobalVar.Get_byte[3] == 0x02
						&& GlobalVar.Get_byte[4] == 0x03) {
					PureControl nowPureScan = new PureControl(
							mContext);
					nowPureScan.OnLargeClick(null);
				} else {



					if (GlobalVar.Get_byte[0] == (byte) 0xA2
							&& GlobalVar.Get_byte[1] == 0x03) {
						byte NowMode = GlobalVar.Get_byte[2];
					}
					
					// Wait_Time blocks this callback until PackDone is set. It is skipped while
					// firmware chunks stream.
					if (!(GlobalVar.ActMode.equals("FW_Continue") || GlobalVar.ActMode
							.equals("FW_Run"))) {
						Wait_Time();
					}

					file_stream.writeText_continue("Info", "ble_write.txt",
							"get all data: \n", true);
					// The write counter restarts for each complete message; Wait_run increments it
					// on every write.
					GlobalVar.IncreaseSN = 0;
					if (GlobalVar.ActMode.equals("Pairing")) {

						// The pairing response is combined with the name and DIN typed into
						// MyApp's fields to produce the device ID string.
						String UserNM = Infos.singleton(
								mContext).getUserName();
						DID_Str = Pairing_data.blePairingRespose(
								GlobalVar.Get_byte, MyApp.pairing_nm.getText()
								.toString(), MyApp.pairing_din
								.getText().toString(), UserNM,
								mBluetoothDeviceAddress, OriginaDevicelAddr,
								mContext, get_ScanData);
						// This status pattern marks a wrong DIN. It returns before any packet is
						// queued and before the buffer is reset.
						if (GlobalVar.Get_byte[3] == 0x01
								&& GlobalVar.Get_byte[4] == 0x01
								&& GlobalVar.Get_byte[2] == 0x07) {
							GlobalVar.ErrorStatus = "WrongDIN";
							GoUpdate_Msg();
							return; // 當密碼沒輸入好，不比繼續執行
						}
						// The next notification is expected to answer this finish packet.
						GlobalVar.Transfer_byte = ByteWrape.BLE_Send(Pairing_data.Pair_Finish(
								true, true, DID_Str));
						GlobalVar.ActMode = "PairingFinish";

					} else if (GlobalVar.ActMode.equals("Auth")
							|| GlobalVar.ActMode.equals("StartFW")) {

						// Exceptions in this branch are only printed, and execution then falls
						// through to the shared tail after the dispatch.
						try {
						// Status 0x20 shows message 53, sleeps 3 s on this thread and then
						// restarts OTA preparation.
						if (GlobalVar.Get_byte[3] == 0x02
								&& GlobalVar.Get_byte[4] == 0x01
								&& GlobalVar.Get_byte[2] == 0x20) {
							Show_Msg(53);
							GlobalVar.ActMode = "";
							GlobalVar.goFlow = false;
							Thread.sleep(3000);
							OTA_Data_Process.Re_StartPrepare(MyApp.mContext);
						} else if (GlobalVar.Get_byte[3] == 0x02
								&& GlobalVar.Get_byte[4] == 0x01
								&& GlobalVar.Get_byte[2] == 0x01) {
							// 當掃到外部的鎖
							PureControl nowPureScan = PureControl.getInstance(MyApp.mContext);
							nowPureScan.AllClear("Wring DID");
							GlobalVar.ActMode = "";
							GlobalVar.goFlow = false;
							return;
						} else if (GlobalVar.Get_byte[3] == 0x02
								&& (GlobalVar.Get_byte[4] == 0x01 || GlobalVar.Get_byte[4] == 0x08)) {

							Response1 = IdoDep_Interface
									.AuthRespose(GlobalVar.Get_byte, "Response",
											false, mContext, true,true);
							ResponseDID = IdoDep_Interface.AuthRespose(
									GlobalVar.Get_byte, "DID", false, mContext,
									true,true);
							byte[] DID_byte = IdoDep_Interface.AuthRespose(
									GlobalVar.Get_byte, "DID", false,
									mContext, true,true);
							DID_Str = String_Byte.bytArrayToHex(DID_byte);
							// The auth data is converted to the sync layout; all later offsets are
							// relative to MimeType.length().
							byte[] GetAuthData = adjust_protocol
									.NFCtoBLE_Sync(GlobalVar.Get_byte);

							// Two big-endian bytes at MimeType.length() + 88 and + 89. For
							// example, 0x01 0x2C gives 300.
							DeviceLeft_Log_Qty = (int) String_Byte
									.BytesToInt(new byte[] {
											0,
											0,
											GetAuthData[GlobalVar.MimeType
											            .length() + 7 + 81],
											GetAuthData[GlobalVar.MimeType
											            .length() + 7 + 82] });

							// Baseline for the log count: 5 TID rows gives 10.
							Original_db_Log_Qty = getDB_TID(mContext) * 2;
							String AuthAction = API_DB_Check_Write.Check_Status(
									ResponseDID, mContext);

							Cursor cursor = Infos
									.singleton()
									.W_db_Open(
											"Run",
											"SELECT SN_Str FROM tbDeviceList where DID_Str=?",
											new String[] { DID_Str },
											mContext, true, null, "");
							// If no row matches DID_Str, none of the branches below run and no new
							// packet is queued.
							cursor.moveToFirst();
							if (cursor.getCount() > 0) {
								// An SN_Str of "00" or "0000" marks this phone as the admin of the
								// lock.
								if (cursor.getString(0).equals("00")
										|| cursor.getString(0).equals("0000")) {
									BLE_UpdateData.IsAdmin = true;
									// Status 0x0E in the admin case deletes the client lock
									// locally, shows message 50 and ends the flow.
									if (GlobalVar.Get_byte[2] == new byte[] { 0x0e }[0]) {
										GlobalVar.ErrorStatus = "Delete_Client";
										API_General_Fun.DeleteClientLock(DID_byte, false, -1, mContext, false);
										goUpdateMsg = false;
										Show_Msg(50);
										GlobalVar.goFlow = false;
										GlobalVar.ActMode = "";
										if (QuaretorMain_1.NowPage.equals("HomePage")) {
											QuaretorMain_1.UpdateBroadcast("Unlock_Refresh", MyApp.mContext);
										}
										return;
									} else {
										Continue_Sync(mContext);
									}
								} else {
									BLE_UpdateData.IsAdmin = false;
									// For a client, the flag byte at MimeType.length() + 3 equal
									// to 0x0E also leads to deletion and the end of the flow.
									if (GetAuthData[GlobalVar.MimeType
									                .length() + 3] == new byte[] { 0x0e }[0]) {
										GlobalVar.ErrorStatus = "Delete_Client";
										CloseConnect_Msg(3, true, mContext);
										goUpdateMsg = false;
										Show_Msg(50);
										GlobalVar.goFlow = false;
										GlobalVar.ActMode = "";
										return;
									}
									
									// A client waiting to send TIDs either registers, when the
									// flag equals IsTID, or finishes auth from a staged temp
									// record, when the flag is 0x00.
									if (AuthAction.equals("Client_Send_TID")) {
										if (GetAuthData[GlobalVar.MimeType
										                .length() + 3] == IsTID[0]) {
											byte[] getRegisterData = Client_Register
													.PreRegisterData(
															GetAuthData,
															DID_Str,
															mContext);
											GlobalVar.ActMode = "Register_Client";
											GlobalVar.Transfer_byte = ByteWrape.BLE_Send(getRegisterData);
										} else if (GetAuthData[GlobalVar.MimeType
										                       .length() + 3] == 0x00) {

											String checkQuery = "Select * FROM tbtemp_DeviceList where DID_Str= ?";
											Cursor temp_Device_cursor = Infos
													.singleton()
													.W_db_Open(
															"Run",
															checkQuery,
															new String[] { DID_Str },
															MyApp.mContext,
															true, null, "");
											// The last staged row for this DID supplies the three
											// key blobs copied into tbDeviceList, and the staged
											// rows are deleted afterwards.
											if (temp_Device_cursor.getCount() > 0) {

												temp_Device_cursor.moveToLast();
												ContentValues data_Device = new ContentValues();
												data_Device
												.put("SDID_FID_Key",
														temp_Device_cursor
														.getBlob(2));
												data_Device
												.put("",
														temp_Device_cursor
														.getBlob(3));
												data_Device
												.put("DID_Key_RandomSimNO",
														temp_Device_cursor
														.getBlob(4));
												data_Device.put(
														"EnablePIN",
														"");
												Infos
												.singleton()
												.W_db_Open(
														"Update",
														"DID_Str=?",
														new String[] { DID_Str },
														mContext,
														false,
														data_Device,
														"tbDeviceList");

												// Same AuthRespose call as before, recomputed from
												// the current buffer.
												Response1 = IdoDep_Interface
														.AuthRespose(
																GlobalVar.Get_byte,
																"Response",
																false,
																mContext,
																true,true);

												String UserNM = Infos
														.singleton()
														.getUserName();
												// Builds the auth-finish packet with a single zero
												// action byte; the reply is handled in the
												// AuthFinish branch.
												byte[] getFinish = Auth_data
														.AuthFinishCode(
																new byte[1],
																Response1,
																UserNM,
																DID_byte, 0,
																mContext);
												GlobalVar.ActMode = "AuthFinish";
												GlobalVar.Transfer_byte = ByteWrape.BLE_Send(getFinish);

												checkQuery = "Delete FROM tbtemp_DeviceList where DID_Str= '"
														+ DID_Str + "'";
												Infos
												.singleton()
												.W_db_Open(
														"Delete",
														checkQuery,
														null,
														mContext, false, null,
														"");

												temp_Device_cursor.close();
											} else {
												// With no staged row, only ActMode changes and
												// Transfer_byte keeps the packet queued earlier.
												GlobalVar.ActMode = "AuthFinish";
											}
										}
									} else {
										// A pending suspend takes priority over an OTA_Update
										// access update.
										if (API_DB_Check_Write.Check_ClientSuspend(DID_Str) != null) {
											byte[] Cre_Suspend = API_DB_Check_Write.Check_ClientSuspend(DID_Str);
											byte[] SendSuspend = Client_Register
													.Suspend_IN(
															Response1,
															DID_Str,
															Cre_Suspend);
											GlobalVar.ActMode = "Suspend_Client";
											GlobalVar.Transfer_byte = ByteWrape.BLE_Send(SendSuspend);
										} else if (AuthAction
												.equals("OTA_Update")) {
											byte[] UpdateData = Client_Register
													.UpdateAccessDataIn(
															GetAuthData,
															Response1,
															DID_Str, mContext);
											GlobalVar.ActMode = "Update_Client";
											GlobalVar.Transfer_byte = ByteWrape.BLE_Send(UpdateData);
										} else {
											// In the plain auth path, a set IsTID flag means this
											// client has been removed from the lock.
											if (GetAuthData[GlobalVar.MimeType
											                .length() + 3] == IsTID[0]) {
												GlobalVar.ErrorStatus = "Delete_Client";
												CloseConnect_Msg(3, true,
														mContext);
												goUpdateMsg = false;
												Show_Msg(50);
												GlobalVar.goFlow = false;
												GlobalVar.ActMode = "";
												return;
											}
											String UserNM = Infos
													.singleton(
															mContext)
															.getUserName();
											byte[] getFinish = Auth_data
													.AuthFinishCode(
															new byte[1],
															Response1,
															UserNM, DID_byte,
															0, mContext);
											GlobalVar.ActMode = "AuthFinish";
											GlobalVar.Transfer_byte = ByteWrape.BLE_Send(getFinish);
										}
									}
								}
								// The cursor is closed only when the row count was above zero.
								cursor.close();
							}
						}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (GlobalVar.ActMode.equals("AuthFinish")) {
						try {
							// Status 0x01 on an 02/01 or 02/02 reply means the client was removed;
							// any other status is parsed as a normal finish.
							if (GlobalVar.Get_byte[3] == 0x02
									&& (GlobalVar.Get_byte[4] == 0x02 || GlobalVar.Get_byte[4] == 0x01)) {
								if (GlobalVar.Get_byte[2] == 0x01) {

									GlobalVar.ErrorStatus = "Delete_Client";
									CloseConnect_Msg(3, true, mContext);
									Show_Msg(50);
									// 要跳alert 告知已被移除的資訊
									GlobalVar.goFlow = false;
									GlobalVar.ActMode = "";
									return;
								} else {
									Auth_data.AuthFinish_Parsing(
											GlobalVar.Get_byte, new byte[1],
											DID_Str, mContext);
								}
							}
							// Clearing ActMode makes the tail disconnect once this reply is
							// handled.
							GlobalVar.ActMode = "";
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (GlobalVar.ActMode.equals("Sync_1")) {
						// For unlock commands the connection is closed at once, before the sync
						// data is parsed.
						if (GlobalVar.ble_Comm.equals("Unlock")
								|| GlobalVar.ble_Comm.equals("AutoUnlock")) {
							CloseConnect_Msg(3, true, mContext);
						}
						file_stream.writeText_continue(
								"Info1",
								"UnlockTime.txt",
								"Unlock Done: "
										+ MyApp.mSDF_min.format(new Date(System
												.currentTimeMillis())) + "\n",
												true);

						// Protocol 7 and above uses SyncData_007 for the second sync stage; apart
						// from that class, both branches run the same steps.
						if (GlobalVar.DeviceProtocol >= 7) {
							SyncData_007.Sync_2nd(DID_Str, mContext);
							byte[] GetSyncData = adjust_protocol
									.NFCtoBLE_Sync(GlobalVar.Get_byte);
							tempSyncData = GetSyncData;
							if (GetSyncData != null) {
								// Firmware commands leave the sync and send the first firmware
								// request instead.
								if (GlobalVar.ble_Comm.equals("FW_Update")
										|| GlobalVar.ble_Comm
										.equals("Command_FW_Keep")) { 
									GlobalVar.Transfer_byte = ByteWrape.BLE_Send(FW_Update(DID_Str));
									GlobalVar.ActMode = "FW_First";
								} else {
									// Read as a signed byte, so values above 127 become negative
									// and still count as nonzero.
									ClientQty = GetSyncData[GlobalVar.OffSet + 18];
									file_stream.writeText_continue(
											"Info",
											"ble_Qty.txt",
											"ClientQty=0, GetLogQty: "
													+ Integer
													.toString(GetLogQty)
													+ "\n",
													true);
									// Receives the LogSN from the previous round, because
									// Device_response_LogSN is only updated below.
									Sync_Flow.Sync_FlowAdjust(GetSyncData, ResponseDID, Device_response_LogSN, ClientQty, mContext);

									if (ClientQty == 0) {

										Device_response_LogSN = Sync_Response
												.Get_SN_Addr(GetSyncData);
										LogQty = String_Byte
												.convertByteToInt(new byte[] {
														0,
														GetSyncData[GlobalVar.OffSet + 19] });
										if (LogQty > 0) {
											// Each round adds its log count to the running total,
											// which is clamped to at least zero.
											stepGetLogQty +=LogQty;
											if(stepGetLogQty<0){
												stepGetLogQty=0;
											}
											// The new LogSN is written only to the admin row of
											// this device.
											if (Device_response_LogSN > 0) {

												ContentValues data_device = new ContentValues();
												data_device
												.put("LogSN",
														Integer
														.toString(Device_response_LogSN));
												Infos
												.singleton()
												.W_db_Open(
														"Update",
														"DID_Str=? and (SN_Str='00' or SN_Str='0000')",
														new String[] {
																DID_Str },
														mContext,
														false,
														data_device,
														"tbDeviceList");
											}
										}

										// Continue_Sync sets ActMode and Transfer_byte, but every
										// branch of the if-chain below sets both again, so the
										// packet chosen below is the one that is sent.
										if (API_DB_Check_Write.Check_ContinueSync(DID_Str,
												mContext)) {
											Continue_Sync(mContext);
										}
										// Order of priority: a pending password first, then
										// pending parameters, otherwise a property read.
										if (API_DB_Check_Write.Check_AddPassword(DID_Str,
												mContext)) {
											byte[] Sync_1 = a_Password_BLE_way
													.Password_BLE_In(
															a_Password_BLE_way.temp_Password,
															DID_Str, mContext);
											// The staged password is used once and then dropped.
											a_Password_BLE_way.temp_Password = null;
											GlobalVar.Transfer_byte = ByteWrape.BLE_Send(Sync_1);
											GlobalVar.ActMode = "Password_Done";
										} else if (API_DB_Check_Write.Check_Param(DID_Str,
												mContext)) {
											byte[] SetPropertyData = a_API_SetProperty
													.SetProperty(DID_Str,
															mContext, false);
											GlobalVar.ActMode = "Sync_1_SetProperty";
											GlobalVar.Transfer_byte = ByteWrape.BLE_Send(SetPropertyData);
										} else {
											byte[] getPropertyData = a_API_SetProperty
													.GetProperty(DID_Str,
															false, "",
															mContext, false);
											GlobalVar.ActMode = "Sync_1_GetProperty";
											GlobalVar.Transfer_byte = ByteWrape.BLE_Send(getPropertyData);
										}

									} else {
										Continue_Sync(mContext);
									}
								}
							}
						} else {
							// Older protocol: same steps as above with SyncData.Sync_2nd.
							SyncData.Sync_2nd(DID_Str, mContext);
							byte[] GetSyncData = adjust_protocol
									.NFCtoBLE_Sync(GlobalVar.Get_byte);
							tempSyncData = GetSyncData;
							if (GetSyncData != null) {
								if (GlobalVar.ble_Comm.equals("FW_Update")
										|| GlobalVar.ble_Comm
										.equals("Command_FW_Keep")) { 
									GlobalVar.Transfer_byte = ByteWrape.BLE_Send(FW_Update(DID_Str));
									GlobalVar.ActMode = "FW_First";
								} else {
									ClientQty = GetSyncData[GlobalVar.OffSet + 18];
									file_stream.writeText_continue(
											"Info",
											"ble_Qty.txt",
											"ClientQty=0, GetLogQty: "
													+ Integer
													.toString(GetLogQty)
													+ "\n",
													true);
									Sync_Flow.Sync_FlowAdjust(GetSyncData, ResponseDID, Device_response_LogSN, ClientQty, mContext);

									if (ClientQty == 0) {

										Device_response_LogSN = Sync_Response
												.Get_SN_Addr(GetSyncData);
										LogQty = String_Byte
												.convertByteToInt(new byte[] {
														0,
														GetSyncData[GlobalVar.OffSet + 19] });
										if (LogQty > 0) {
											stepGetLogQty +=LogQty;
											if(stepGetLogQty<0){
												stepGetLogQty=0;
											}
											if (Device_response_LogSN > 0) {

												ContentValues data_device = new ContentValues();
												data_device
												.put("LogSN",
														Integer
														.toString(Device_response_LogSN));
												Infos
												.singleton()
												.W_db_Open(
														"Update",
														"DID_Str=? and (SN_Str='00' or SN_Str='0000')",
														new String[] {
																DID_Str },
														mContext,
														false,
														data_device,
														"tbDeviceList");
											}
										}

										if (API_DB_Check_Write.Check_ContinueSync(DID_Str,
												mContext)) {
											Continue_Sync(mContext);
										}
										if (API_DB_Check_Write.Check_AddPassword(DID_Str,
												mContext)) {
											byte[] Sync_1 = a_Password_BLE_way
													.Password_BLE_In(
															a_Password_BLE_way.temp_Password,
															DID_Str, mContext);
											a_Password_BLE_way.temp_Password = null;
											GlobalVar.Transfer_byte = ByteWrape.BLE_Send(Sync_1);
											GlobalVar.ActMode = "Password_Done";
										} else if (API_DB_Check_Write.Check_Param(DID_Str,
												mContext)) {
											byte[] SetPropertyData = a_API_SetProperty
													.SetProperty(DID_Str,
															mContext, false);
											GlobalVar.ActMode = "Sync_1_SetProperty";
											GlobalVar.Transfer_byte = ByteWrape.BLE_Send(SetPropertyData);
										} else {
											byte[] getPropertyData = a_API_SetProperty
													.GetProperty(DID_Str,
															false, "",
															mContext, false);
											GlobalVar.ActMode = "Sync_1_GetProperty";
											GlobalVar.Transfer_byte = ByteWrape.BLE_Send(getPropertyData);
										}

									} else {
										Continue_Sync(mContext);
									}
								}
							}
						}

					} else if (GlobalVar.ActMode.equals("Password_Done")) {
						// The current database LogSN is passed in so that Pass_Response can
						// compare it with the device's values.
						int now_DB_SN = getDB_LogSN(mContext);
						a_Passwrd_Client.Pass_Response(Response1,
								ResponseDID, now_DB_SN,
								GlobalVar.Get_byte, mContext);
						// If more passwords are pending, another sync round starts. Otherwise
						// ActMode stays Password_Done and no new packet is built.
						if (API_DB_Check_Write.Check_AddPassword(DID_Str, mContext)) {
							Continue_Sync(mContext);
						}else{
							GlobalVar.ActMode = "Password_Done";
						}

					} else if (GlobalVar.ActMode.equals("Sync_1_GetProperty")) {

						file_stream.writeText_continue(
								"Info1",
								"UnlockTime.txt",
								"Unlock Done: "
										+ MyApp.mSDF_min.format(new Date(System
												.currentTimeMillis())) + "\n",
												true);
						byte[] GetSyncData = adjust_protocol
								.NFCtoBLE_Sync(GlobalVar.Get_byte);
						// The property reply fills TID_qty, which GetTID_Qty then reads together
						// with the sync reply saved in tempSyncData.
						BLE_UpdateData.TID_qty = a_API_SetProperty
								.GetProperty_Result(
										GetSyncData,
										DID_Str,
										false, "",
										mContext);

						GetTID_Qty(tempSyncData, DID_Str, mContext);

						GlobalVar.Transfer_byte = ByteWrape.BLE_Send(a_PRC_GetTID
								.GetTID_DataIN(
										Response1));
						GlobalVar.ActMode = "Sync_GetTID_DataIn";
						if (GlobalVar.ble_Comm.equals("Diagnose_Only")) {

							// Diagnose_Only shows message 52, but the TID request is still queued.
							Show_Msg(52);
						}
					} else if (GlobalVar.ActMode.equals("Sync_1_SetProperty")) {
						// 如果上一動沒有 set property 成功的話, 就離開
						if (GlobalVar.Get_byte[2] == 0x00) {
							// After a successful set, the result is stored and a property read
							// follows, the same as the no-parameter path.
							byte[] GetSyncData = adjust_protocol
									.NFCtoBLE_Sync(GlobalVar.Get_byte);
							a_API_SetProperty.SetProperty_Result(
									GetSyncData, DID_Str, mContext);
							byte[] getPropertyData = a_API_SetProperty
									.GetProperty(DID_Str, false,
											"", mContext, false);
							GlobalVar.ActMode = "Sync_1_GetProperty";
							GlobalVar.Transfer_byte = ByteWrape.BLE_Send(getPropertyData);
						} else {
							GlobalVar.ActMode = "";

						}
					} else if (GlobalVar.ActMode.equals("Sync_GetTID_DataIn")) {

						byte[] GetTID_Result = adjust_protocol
								.NFCtoBLE_Sync(GlobalVar.Get_byte);
						// Kept because GetTID_Done parses this reply only after the finish packet
						// has been answered.
						tempGetTID_Result = GetTID_Result;
						byte[] GetTID_FinishDataIn = a_PRC_GetTID
								.GetTID_FinishDataIn(GetTID_Result);
						// 假如最後PRC 量長度為0 就不用打
						if (GetTID_FinishDataIn != null) {
							GlobalVar.Transfer_byte = ByteWrape.BLE_Send(GetTID_FinishDataIn);
							GlobalVar.ActMode = "GetTID_Done";
						} else {
							// A null finish packet means there is nothing left to confirm, so
							// CheckIfSync decides between another sync round and ending.
							CheckIfSync(tempSyncData, mBluetoothDeviceAddress, mContext);

						}
					} else if (GlobalVar.ActMode.equals("GetTID_Done")) {
						// The return value is discarded; the parsed data comes from
						// tempGetTID_Result.
						adjust_protocol
								.NFCtoBLE_Sync(GlobalVar.Get_byte);
						a_PRC_GetTID.GetTID_Result(
								tempGetTID_Result, ResponseDID, mContext);
						int now_DB_SN = getDB_LogSN(mContext);
						int TID_GetQty = getDB_TID(mContext);

						// Example: stepGetLogQty 3, 7 TID rows now against a baseline of 10,
						// device SN 50 and database SN 45 give 3 + 4 + 5 = 12.
						GetLogQty = stepGetLogQty
								+ (TID_GetQty * 2 - Original_db_Log_Qty)
								+ (Device_response_LogSN - now_DB_SN);

						// Loops back to request more TID data until GetTID_FinishDataIn returns
						// null.
						GlobalVar.Transfer_byte = ByteWrape.BLE_Send(a_PRC_GetTID.GetTID_DataIN(Response1));

						GlobalVar.ActMode = "Sync_GetTID_DataIn";

						GoUpdate_Msg();

					} else if (GlobalVar.ActMode.equals("Register_Client")) {
						// Only a 04/04 reply is handled; any other reply leaves ActMode unchanged.
						if (GlobalVar.Get_byte[3] == 0x04
								&& GlobalVar.Get_byte[4] == 0x04) {
							byte[] getRegiserData = adjust_protocol
									.NFCtoBLE_Sync(GlobalVar.Get_byte);
							tempRegisterData = getRegiserData;

							GlobalVar.ErrorStatus = Client_Register
									.Register_TempData(getRegiserData, DID_Str,
											mContext);
							// Status 0x0E stops after staging the data, without sending a register
							// finish.
							if (GlobalVar.Get_byte[2] != 0x0e) {
								byte[] finish = Client_Register
										.RegisterFinish_In();
								GlobalVar.Transfer_byte = ByteWrape.BLE_Send(finish);
								GlobalVar.ActMode = "Register_Finish";
							}else{
								GlobalVar.ActMode="";
							}
						}
					} else if (GlobalVar.ActMode.equals("Register_Finish")) {
						// Accepts the reply when either byte 3 is 0x04 or byte 4 is 0x05.
						if (GlobalVar.Get_byte[3] == 0x04
								|| GlobalVar.Get_byte[4] == 0x05) {
							byte[] FinishRegiserData = adjust_protocol
									.NFCtoBLE_Sync(GlobalVar.Get_byte);

							GlobalVar.ErrorStatus = Client_Register
									.RegisterFinish_Result(FinishRegiserData,
											tempRegisterData, DID_Str,
											mContext);
							tempRegisterData = null;
							GlobalVar.ActMode = "";
						}
					} else if (GlobalVar.ActMode.equals("Update_Client")) {
						if (GlobalVar.Get_byte[3] == 0x04
								&& GlobalVar.Get_byte[4] == 0x06) {
							byte[] FinishUpdate = adjust_protocol
									.NFCtoBLE_Sync(GlobalVar.Get_byte);
							GlobalVar.ErrorStatus = Client_Register
									.Update_Finish(FinishUpdate, DID_Str,
											mContext);
							GlobalVar.ActMode = "";
						}
					} else if (GlobalVar.ActMode.equals("Suspend_Client")) {
						// Only a successful 04/08 reply clears the SuspendSync mark, but ActMode
						// is cleared in every case.
						if (GlobalVar.Get_byte[3] == 0x04
								&& GlobalVar.Get_byte[4] == 0x08
								&& GlobalVar.Get_byte[2] == 0x00) {
							ContentValues client_data = new ContentValues();
							client_data.put("SuspendSync",
									"0");
							Infos
							.singleton()
							.W_db_Open(
									"Update",
									"DID_Str= ? ",
									new String[] { DID_Str },
									MyApp.mContext, false, client_data,
									"tbClientList");
						}
						GlobalVar.ActMode = "";
					} else if (GlobalVar.ActMode.equals("FW_First")) { 
						byte[] FW_Get = adjust_protocol
								.NFCtoBLE_Sync(GlobalVar.Get_byte);
						// Command_FW_Keep answers with action byte 1; other commands send the head
						// chunk with action 0.
						if (GlobalVar.ble_Comm.equals("Command_FW_Keep")) {
							GlobalVar.Transfer_byte = ByteWrape.BLE_Send(FW_GetResponse(
									FW_Get, false));
						} else {
							GlobalVar.Transfer_byte = ByteWrape.BLE_Send(FW_GetResponse(
									FW_Get, true));
						}
						GlobalVar.ActMode = "FW_Run";
					} else if (GlobalVar.ActMode.equals("FW_Continue")
							|| GlobalVar.ActMode.equals("FW_Run")) {
						String getNotify_Str = String_Byte
								.bytArrayToHex_Split(GlobalVar.Get_byte);
						file_stream.writeText_continue("Info", "ble_write.txt",
								"FW_getNotify_Str: " + getNotify_Str + "\n",
								true);
						byte[] FW_Get = adjust_protocol
								.NFCtoBLE_Sync(GlobalVar.Get_byte);

						GlobalVar.Transfer_byte = ByteWrape.BLE_Send(FW_GetResponse(FW_Get,
								false));

						GlobalVar.ActMode = "FW_Continue";

					} else if (GlobalVar.ActMode.equals("ChangeNM_Result")) {
						// On success the mark is cleared and OtherAction may queue the next
						// rename, or clear the remaining sync marks.
						if (GlobalVar.Get_byte[2] == 0) {
							// 如果ChangeName , 成功後就可以不用再change 一次
							API_DB_Check_Write
							.SetDB_Mark("tbDeviceList",
									"",
									"0", DID_Str, mContext);
							GlobalVar.ErrorStatus = "ChangeNM_OK";
							GlobalVar.ActMode = "";
							OtherAction(API_DB_Check_Write.Check_Status(
									ResponseDID, mContext), DID_Str,
									mContext);
						}
					} else if (GlobalVar.ActMode.equals("ChangeLockNM_Result")) {
						if (GlobalVar.Get_byte[2] == 0) {
							// 如果ChangeName , 成功後就可以不用再change 一次
							API_DB_Check_Write
							.SetDB_Mark("tbDeviceList",
									"LockNM_Sync",
									"0", DID_Str, mContext);
							GlobalVar.ErrorStatus = "LockNM_OK";
							GlobalVar.ActMode = "";

							String FW_Ver = Infos.singleton().getFW_Version(DID_Str);
							String LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str);
							// The lock rename is also queued as a pending server request.
							Request_UpdateLock r = new Request_UpdateLock(mContext,
									DID_Str, new String(LockNM), FW_Ver);
							PendingRequestMaker maker = PendingRequestMaker
									.singleton(mContext);
							maker.put(r);// 將request存至資料庫，等待傳送

							OtherAction(API_DB_Check_Write.Check_Status(
									ResponseDID, mContext), DID_Str,
									mContext);

						}
					}

					String getNotify_Str = String_Byte
							.bytArrayToHex_Split(GlobalVar.Get_byte);
					file_stream.writeText_continue("Info", "ble_write.txt",
							"getNotify_Str: " + getNotify_Str + "\n", true);

					// && binds tighter than ||, so there are two cases: byte 3 ≠ 0x04, byte 4 ≠
					// 0x01 and byte 2 = 0x01; or 02/02 with byte 2 ≠ 0x00. Either one ends the
					// flow.
					if (GlobalVar.Get_byte[3] != 0x04
							&& GlobalVar.Get_byte[4] != 0x01 && GlobalVar.Get_byte[2] == 0x01
							|| GlobalVar.Get_byte[3] == 0x02
							&& GlobalVar.Get_byte[4] == 0x02 && GlobalVar.Get_byte[2] != 0x00) {
						GlobalVar.ActMode = "";
					}
					
					// Kept so that CheckPacket on the Wait_run thread can inspect the last
					// complete reply.
					temp_get_byte = GlobalVar.Get_byte;
					
					// Resetting the buffer makes the next notification start a new message.
					GlobalVar.Get_byte = null;
					if (!GlobalVar.ActMode.equals("")) {
							if (!(GlobalVar.ActMode.equals("FW_Continue") || GlobalVar.ActMode
									.equals("FW_Run"))) {
								// Non-firmware steps are written by the Wait_run thread once
								// PackDone is set.
								Wait_run();
							} else {
								// Firmware chunks are handed to BLE_Service_Without_Single, and
								// message 42 is posted.
								GetBLE_Service.BLE_Service_Without_Single(
										BluetoothLeService.UUID_Pair_Service,
										BluetoothLeService.UUID_Pair_Characteristic,
										mBluetoothLeService);
								FW_Msg();
							}
					} else {
						file_stream.writeText_continue("Info", "ble_write.txt",
								"get all data, Disconnect \n", true);
						// Sync_Wifi keeps the link open; CheckIfSync closes it after starting the
						// Wi-Fi scan.
						if (!GlobalVar.ble_Comm.equals("Sync_Wifi")) {
							CloseConnect_Msg(2, true, mContext);
						}
					}

					if (!goUpdateMsg) {
						MyHandler.CloseMsg();
					} else {
						// Command_IPA gets no update message here; CloseConnect_Msg maps it to
						// message 10 instead.
						if (!GlobalVar.ble_Comm.equals("Command_IPA"))
							GoUpdate_Msg();
					}
				}
			}
		}

	}

	/**
	 * Marks the lock as unlocked for unlock commands and optionally clears the connection,
	 * deleting the local client lock when ErrorStatus is Delete_Client. It posts MsgStatus, or 10
	 * for Command_IPA, except in the Delete_Client case.
	 */
	public static void CloseConnect_Msg(int MsgStatus, boolean Close_connect,
			Context mContext) {

		if (GlobalVar.ble_Comm.equals("Unlock")|| GlobalVar.ble_Comm.equals("AutoUnlock")) {
			int LockIndex = MyApp.LockMac.DID_Str
					.indexOf(DID_Str);
			// The lock is looked up by DID_Str in MyApp.LockMac; an index of -1 skips the update.
			if(LockIndex>=0){
				MyApp.LockMac.TYPE.set(LockIndex, "1");
				if (QuaretorMain_1.NowPage
						.equals("HomePage")) {
					QuaretorMain_1.UpdateBroadcast(
							"Unlock_Refresh", MyApp.mContext);
				}
			}
		}

		if (Close_connect) {

			 PureControl.getInstance(MyApp.mContext)
                     .AllClear("CloseConnect_Msg");
			if (GlobalVar.ErrorStatus.equals("Delete_Client")) {
				Infos.singleton(mContext).getLockNameByDID(
						DID_Str);
				// The hex DID string is turned back into bytes for DeleteClientLock.
				byte[] DID_byte = String_Byte.HextoByteArray(DID_Str);
				API_General_Fun.DeleteClientLock(DID_byte, false, -1, mContext, IsAdmin);
			}
			file_stream.writeText_continue("Info", "ble_write.txt",
					"get all data, mBluetoothGatt close connect\n", true);
		}

		if (!GlobalVar.ErrorStatus.equals("Delete_Client")) {

			Message m = new Message();
			m.what = MsgStatus;
			if (GlobalVar.ble_Comm.equals("Command_IPA")) {
				m.what = 10;
			}
			QuaretorMain_1.mMsg.sendMessage(m);
		}
	}

	/**
	 * Posts message 3 and logs it; several steps call it, so it can fire more than once per reply.
	 */
	private static void GoUpdate_Msg() {
		Message m = new Message();
		m.what = 3;
		QuaretorMain_1.mMsg.sendMessage(m);
		file_stream.writeText_continue("Info", "ble_write.txt", "Update Msg\n",true);
	}

	private static void FW_Msg() {
		Message m = new Message();
		m.what = 42;
		QuaretorMain_1.mMsg.sendMessage(m);
	}

	/**
	 * Computes Total_Log_Qty and GetLogQty from the saved sync reply. The DID_Str parameter hides
	 * the field, but getDB_TID and getDB_LogSN still read the field.
	 */
	private static void GetTID_Qty(byte[] GetSyncData, String DID_Str,
			Context mContext) {
		int Device_response_TID_qty = 0;
		if (TID_qty != null && TID_qty.size() != 0) {
			Device_response_TID_qty = (int) String_Byte.BytesToInt(TID_qty
					.get(0));
		}
		int TID_GetQty = getDB_TID(mContext);
		// This local hides the ClientQty field, which is left unchanged here.
		int ClientQty = GetSyncData[GlobalVar.OffSet + 18];
		if (ClientQty == 0) {
			Device_response_LogSN = Sync_Response.Get_SN_Addr(GetSyncData);
			LogQty = String_Byte
					.convertByteToInt(new byte[] { 0,
							GetSyncData[GlobalVar.OffSet + 19] });
			// Example: 4 TIDs and 300 remaining logs give 4 * 2 + 300 = 308.
			Total_Log_Qty = Device_response_TID_qty * 2 + DeviceLeft_Log_Qty;
		} else {
			int Client_GetQty = ClientQty;
			// Example: ClientQty 3 and 300 remaining logs give 3 * 2 + 128 + 300 = 434.
			Total_Log_Qty = Client_GetQty * 2 + 128 + DeviceLeft_Log_Qty;

		}

		int now_DB_SN = getDB_LogSN(mContext);

		// With no TIDs reported, only the LogSN gap is added to the running total.
		if (Device_response_TID_qty == 0) {
			GetLogQty = stepGetLogQty
					+ (Device_response_LogSN - now_DB_SN);
		} else {
			GetLogQty = stepGetLogQty
					+ (TID_GetQty * 2 - Original_db_Log_Qty)
					+ (Device_response_LogSN - now_DB_SN);
		}

	}

	// 做其他動作,有如下記FLOW
	private static boolean OtherAction(String NowAction, String DID_Str,
			Context mContext) {

		// Returns true when a rename packet was queued, and false when it only cleared the four
		// sync marks; the calls in this class ignore the result.
		boolean result = true;
		String UserNM = Infos.singleton(
				mContext).getUserName();
		// ChangeNM_Sync and Lock_User_Sync send the same user-name change.
		if (NowAction.equals("ChangeNM_Sync")) {
			byte[] getChangeNM_Data = a_ChangeName.Admin_ChangeNM(
					UserNM.getBytes(), DID_Str, mContext);
			GlobalVar.Transfer_byte = ByteWrape.BLE_Send(getChangeNM_Data);
			GlobalVar.ActMode = "ChangeNM_Result";

		} else if (NowAction.equals("ChangeLock_Sync")) {
			// The lock rename uses the device name currently selected in GlobalVar.
			byte[] getChangeLockNM_Data = a_ChangeName.Admin_ChangeLockNM(
					GlobalVar.SelectDeviceNM.getBytes(), DID_Str, mContext);

			GlobalVar.Transfer_byte = ByteWrape.BLE_Send(getChangeLockNM_Data);
			GlobalVar.ActMode = "ChangeLockNM_Result";
		} else if (NowAction.equals("Lock_User_Sync")) {
			byte[] getChangeNM_Data = a_ChangeName.Admin_ChangeNM(
					UserNM.getBytes(), DID_Str, mContext);
			GlobalVar.Transfer_byte = ByteWrape.BLE_Send(getChangeNM_Data);
			GlobalVar.ActMode = "ChangeNM_Result";
		} else {
			// Any other status, the empty string included, clears the access, FPIN and delete sync
			// marks.
			API_DB_Check_Write.SetDB_Mark("tbClientList", "AccessSync",
					"0", DID_Str, mContext);
			API_DB_Check_Write.SetDB_Mark("tbDeviceList",
					"NeedFPIN_Sync", "0", DID_Str,
					mContext);
			API_DB_Check_Write.SetDB_Mark("tbClientList",
					"FPIN_Sync", "0", DID_Str, mContext);
			API_DB_Check_Write.SetDB_Mark("tbDeviceList",
					"NeedDel_Sync", "0", DID_Str, mContext);
			result = false;
		}

		return result;
	}

	private static void Continue_Sync(Context mContext) {
		// The current database LogSN tells the device where this phone's log copy ends.
		int now_DB_SN = getDB_LogSN(mContext);
		// Set before building, so the reply is handled in the Sync_1 branch.
		GlobalVar.ActMode = "Sync_1";
		byte[] Sync_1 = null;
		try {

			// Each ble_Comm case picks a builder by protocol: 8 and above SyncData_08, 7
			// SyncData_007, else SyncData. They differ only in the second and sixth arguments.
			if (GlobalVar.ble_Comm.equals("Command_IPA")) {
				// Command_IPA is the only case that uses action code 0x01.
				byte[] IPA_ActionCode = new byte[] { 0x01 };
				if (GlobalVar.DeviceProtocol >= 8) {
					Sync_1 = SyncData_08.Sync_DataIN(Response1, new byte[] {},
							ResponseDID, "Normal", "", IPA_ActionCode,
							new byte[] { 0x76 }, now_DB_SN, mContext, false,true);
				} else if (GlobalVar.DeviceProtocol >= 7) {
					Sync_1 = SyncData_007.Sync_DataIN(Response1,
							new byte[] {}, ResponseDID, "Normal", "",
							IPA_ActionCode, new byte[] { 0x76 }, now_DB_SN,
							mContext, false,true);
				} else {
					Sync_1 = SyncData.Sync_DataIN(Response1, new byte[] {},
							ResponseDID, "Normal", "", IPA_ActionCode,
							new byte[] { 0x76 }, now_DB_SN, mContext, false);
				}
			} else if (GlobalVar.ble_Comm.equals("Sync_Only")
					|| GlobalVar.ble_Comm.equals("Diagnose_Only")) {
				if (GlobalVar.DeviceProtocol >= 8) {
					Sync_1 = SyncData_08.Sync_DataIN(Response1,
							new byte[] { 0x05, 0x0E }, ResponseDID, "Normal", "",
							new byte[] { 0x05 }, new byte[] { 0x76 }, now_DB_SN,
							mContext, false,true);
				} else if (GlobalVar.DeviceProtocol >= 7) {
					Sync_1 = SyncData_007.Sync_DataIN(Response1,
							new byte[] {}, ResponseDID, "Normal", "",
							new byte[] { 0x05 }, new byte[] { 0x76 }, now_DB_SN,
							mContext, false,true);
				} else {
					Sync_1 = SyncData.Sync_DataIN(Response1, new byte[] {},
							ResponseDID, "Normal", "", new byte[] { 0x05 },
							new byte[] { 0x76 }, now_DB_SN, mContext, false);
				}
			} else if (GlobalVar.ble_Comm.equals("FW_Update")
					|| GlobalVar.ble_Comm.equals("Command_FW_Keep")) {
				if (GlobalVar.DeviceProtocol >= 8) {
					Sync_1 = SyncData_08.Sync_DataIN(Response1,
							new byte[] { 0x05, 0x0E }, ResponseDID, "Normal", "",
							new byte[] { 0x05 }, new byte[] { 0x76 }, now_DB_SN,
							mContext, false,true);
				} else if (GlobalVar.DeviceProtocol >= 7) {
					// For firmware commands, protocol 7 and older send 05 06 where protocol 8
					// sends 05 0E.
					Sync_1 = SyncData_007.Sync_DataIN(Response1,
							new byte[] { 0x05, 0x06 }, ResponseDID, "Normal", "",
							new byte[] { 0x05 }, new byte[] { 0x76 }, now_DB_SN,
							mContext, false,true);
				} else {
					Sync_1 = SyncData.Sync_DataIN(Response1, new byte[] {
							0x05, 0x06 }, ResponseDID, "Normal", "",
							new byte[] { 0x05 }, new byte[] { 0x76 }, now_DB_SN,
							mContext, false);
				}
			} else if (GlobalVar.ble_Comm.equals("Sync_Wifi")) {
				if (GlobalVar.DeviceProtocol >= 8) {
					Sync_1 = SyncData_08.Sync_DataIN(Response1,
							new byte[] { 0x05, 0x0E }, ResponseDID, "Normal", "",
							new byte[] { 0x05 }, new byte[] { 0x76 }, now_DB_SN,
							mContext, false,true);
				} else if (GlobalVar.DeviceProtocol >= 7) {
					Sync_1 = SyncData_007.Sync_DataIN(Response1,
							new byte[] {}, ResponseDID, "Normal", "",
							new byte[] { 0x05 }, new byte[] { 0x76 }, now_DB_SN,
							mContext, false,true);
				} else {
					Sync_1 = SyncData.Sync_DataIN(Response1, new byte[] {},
							ResponseDID, "Normal", "", new byte[] { 0x05 },
							new byte[] { 0x76 }, now_DB_SN, mContext, false);
				}
			} else {
				// Any other command sends a single zero action byte.
				if (GlobalVar.DeviceProtocol >= 8) {
					Sync_1 = SyncData_08.Sync_DataIN(Response1,
							new byte[] { 0x05, 0x0E }, ResponseDID, "Normal", "",
							new byte[1], new byte[] { 0x76 }, now_DB_SN,
							mContext, false,true);
				} else if (GlobalVar.DeviceProtocol >= 7) {
					Sync_1 = SyncData_007.Sync_DataIN(Response1,
							new byte[] {}, ResponseDID, "Normal", "",
							new byte[1], new byte[] { 0x76 }, now_DB_SN,
							mContext, false,true);
				} else {
					Sync_1 = SyncData.Sync_DataIN(Response1, new byte[] {},
							ResponseDID, "Normal", "", new byte[1],
							new byte[] { 0x76 }, now_DB_SN, mContext, false);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// If building threw, Sync_1 is still null and that null is passed to BLE_Send.
		GlobalVar.Transfer_byte = ByteWrape.BLE_Send(Sync_1);
	}

	private static int getDB_LogSN(Context mContext) {
		// Reads the admin row of this device, where SN_Str is "00" or "0000".
		Cursor Device_cursor = Infos
				.singleton()
				.W_db_Open(
						"Run",
						"SELECT * FROM tbDeviceList where DID_Str=? and (SN_Str=? or SN_Str= ?)",
						new String[] { DID_Str, "00", "0000" }, mContext, true,
						null, "");
		Device_cursor.moveToFirst();
		int now_DB_SN = 0;
		if (Device_cursor.getCount() > 0) {
			// Column index 28 of SELECT * is taken as the LogSN, so this depends on the table's
			// column order; no row gives 0.
			now_DB_SN = Device_cursor.getInt( 28);
		}
		Device_cursor.close();
		return now_DB_SN;
	}

	/**
	 * Returns how many TID rows are stored for DID_Str.
	 */
	private static int getDB_TID(Context mContext) {
		Cursor TID_cursor = Infos.singleton().W_db_Open("Run",
				"SELECT * FROM tbPRC_TID where DID_Str= ?",
				new String[] { DID_Str }, mContext, true, null, "");

		int TID_GetQty = TID_cursor.getCount();
		return TID_GetQty;
	}

	/**
	 * Decides whether the device has more sync data or whether the session should end, then posts
	 * the update message in every case.
	 */
	private static void CheckIfSync(byte[] GetSyncData, String mBluetoothDeviceAddress, Context mContext) {
		byte[] Data = new byte[1];
		byte[] Continu_Sync_Code = new byte[] { 0x10 };

		// The flag byte at MimeType.length() + 3 is masked down to bit 0x10. Example: 0x5B & 0x3F
		// = 0x1B, and 0x1B & 0x10 = 0x10, so another sync round starts.
		Data[0] = GetSyncData[GlobalVar.MimeType.length() + 3];
		Data[0] &= 0x3F;//0011 1111
		Data[0] &= 0x10;//0001 0000
		file_stream.writeText_continue("Info", "flow.txt", "before Continu_Sync_Code\n", true);
		if (Data[0] == Continu_Sync_Code[0]) {
			Continue_Sync(mContext);
		}else{
			// This reads the static ClientQty set in the Sync_1 branch.
			if (ClientQty == 0) {
				if (GlobalVar.ble_Comm.equals("Sync_Wifi")) {

					// ble_Comm is reused to hold the connected MAC address for the Wi-Fi scan.
					GlobalVar.ble_Comm = mBluetoothDeviceAddress;// 設定連接後的mac addr
					QuaretorMain_1.UpdateBroadcast("WifiScan", MyApp.mContext);
					CloseConnect_Msg(2, true, mContext);

				} else {
					String NowAction = API_DB_Check_Write.Check_Status(ResponseDID, mContext);
					OtherAction(NowAction, DID_Str, mContext);
					// Only an empty status disconnects here; a rename status keeps the link open
					// for ChangeNM_Result or ChangeLockNM_Result.
					if (NowAction.equals("")) {
						GlobalVar.ActMode = "";
						CloseConnect_Msg(2, true, mContext);
					}

					GlobalVar.Re_Connecting = "";

				}

			} else {
				Continue_Sync(mContext);
			}
	}
		GoUpdate_Msg();
	}

	/**
	 * Writes the first fragment of Transfer_byte on a new thread once the previous packet is done,
	 * so the notification callback can return.
	 */
	private static void Wait_run() {
		new Thread(new Runnable() {
			public void run() {
				try {
					int CountQty = 0;
					boolean go = true;
					if (GlobalVar.goFlow) {
						// Polls PackDone every 200 ms. From the fifth poll on (CountQty > 4),
						// every poll resends the first fragment and disables the final write.
						while (!(GlobalVar.PackDone)) {
							file_stream.writeText_continue("Info",
									"ble_write.txt",
									"Wait GlobalVar.IncreaseSN"
											+ Integer
													.toString(GlobalVar.IncreaseSN)
											+ "\n", true);
							Thread.sleep(200);
							CountQty++;
							if (CountQty > 4) {
								BluetoothLeService.writeCharacteristic_data(
										GlobalVar.Transfer_byte[0], false);
								file_stream.writeText_continue("Info",
										"ble_write.txt",
										"Resend : "
												+ Integer.toString(GlobalVar.IncreaseSN)
												+ "\n", true);
								GlobalVar.IncreaseSN++;
								go = false;
							}

						}
						// Example: if PackDone is set on the third poll, the loop ends without a
						// resend and the packet is written once here, after CheckPacket.
						if (go) {
							// 一些錯誤偵測
							CheckPacket();
							BluetoothLeService.writeCharacteristic_data(
									GlobalVar.Transfer_byte[0], false);
							GlobalVar.IncreaseSN++;
						}

					}
				} catch (Exception e) {

				}
			}
		}).start();

	}

	/**
	 * Blocks the calling thread, polling PackDone every 300 ms. After five polls it forces
	 * PackDone to true and asks the service to reconnect, so it waits about 1.5 s at most.
	 */
	private static void Wait_Time() {

		int CountQty = 0;
		while (!GlobalVar.PackDone) {
			try {
				file_stream.writeText_continue("Info", "ble_write.txt",
						"Wait time\n", true);
				Thread.sleep(300);
				CountQty++;
				if (CountQty > 4) {
					GlobalVar.PackDone = true;
					CountQty = 0;
					BluetoothLeService.Re_Connect("Connect_again");
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static byte[] FW_Update(String DID_Str) {
		GlobalVar.ErrorStatus = "";
		// The file path is imagePhth + "FW/" + the first four characters of DID_Str + "/" + the
		// model file name; a DID_Str shorter than four characters makes substring throw.
		String FileNM = a_API_SetProperty.ModalTypeTable(DID_Str, "file");
		byte[] query_result = a_DownLoadFile_FW
				.FirstFirmWare(GlobalVar.imagePhth + "FW/" + DID_Str.substring(0, 4) + "/" + FileNM);

		file_stream.writeText_continue("Info", "ble_write.txt",
				"a_DownLoadFile_FW.FirstFirmWare\n", true);
		return query_result;
	}

	/**
	 * Chunk count of the image. Example: 1000 bytes is 5 full chunks with 40 bytes left over, so
	 * 6.
	 */
	public static int PackageQty = 0;
	public static int NextSN_int = 0;

	/**
	 * Returns the next firmware packet for the chunk number the device asked for, or null once the
	 * device reports completion.
	 */
	private static byte[] FW_GetResponse(byte[] query_result, boolean IsHead) {
		byte[] Exit = { 0x40 };
		GlobalVar.ErrorStatus = "";
		String FileNM = a_API_SetProperty.ModalTypeTable(DID_Str, "file");
		FileNM = GlobalVar.imagePhth + "FW/" + DID_Str.substring(0, 4) + "/" + FileNM;
		if (query_result != null) {
			// Byte 28 equal to 0x40 ends the update: globals are reset, the message handler is
			// rebuilt and the success dialog is shown.
			if (query_result[28] == Exit[0]) {
				GlobalVar.ErrorStatus = "FW_Done";
				MyApp.NowState = "";
				new ClearGlobal_Var();
				new MyHandler(MyApp.mContext, null, "", "");
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				
				MyHandler.ShowMsg(
						MyApp.mContext.getString(R.string.FW_Update_OK_title),
						MyApp.mContext.getString(R.string.FW_Update_OK_cont),
						MyApp.mContext.getString(R.string.close), true, MyApp.mContext);
				return null;

			} else {

				// =================取得檔案======================
				File SDCardRoot = Environment.getExternalStorageDirectory();
				File file = new File(SDCardRoot, FileNM);
				InputStream in = null;
				try {
					in = new BufferedInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				PackageQty = (int) (file.length() / 192);
				if (file.length() % 192 > 0) {
					PackageQty++;
				}

				long SkipQ = 0;

				// Bytes 32 and 33 hold the requested chunk number, big-endian; 0x00 0x05 skips 5 *
				// 192 = 960 bytes.
				byte[] ReponseSN = new byte[] { 0, 0,
						query_result[32], query_result[33] };
				NextSN_int = (int) (String_Byte.BytesToInt(ReponseSN));
				final byte[] NextSN_byte = {
						query_result[32],
						query_result[33] };
				SkipQ = NextSN_int * 192;
				byte[] InBuf;
				// A new buffer starts as zeros, so bytes not filled by read at the end of the file
				// stay zero.
				InBuf = new byte[192];
				try {
					in.skip(SkipQ);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					in.read(InBuf, 0, 192);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				file_stream.writeText_continue("Info", "ble_write.txt",
						"FW_Continue: IsHead: " + IsHead + "\n", true);
				byte[] ActionByte;
				// The head chunk carries action byte 0, and every following chunk carries 1.
				if (IsHead) {
					ActionByte = new byte[1];
				} else {
					ActionByte = new byte[] { 1 };
				}
				return a_DownLoadFile_FW.SendFirmWareCode(InBuf,
						ActionByte, NextSN_byte, true);

			}
		}
		// With a null query_result and no error recorded, NowState becomes StartFW and null is
		// returned.
		if (GlobalVar.ErrorStatus.equals("")) {
			MyApp.NowState = "StartFW";
			Message m = new Message();
			m.what = 1;
		}

		return null;
	}

	/**
	 * Posts the code to the main page handler, which shows the matching message.
	 */
	private static void Show_Msg(int msgCode) {
		Message m = new Message();
		m.what = msgCode;
		QuaretorMain_1.mMsg.sendMessage(m);

	}

	/**
	 * Last complete reply, set by UpdateBLE_Status and read by CheckPacket on the Wait_run thread.
	 */
	private static byte[] temp_get_byte = null;

	private static void CheckPacket() {
		//非pairing，但沒認證，回的值
		if(temp_get_byte!=null
				&&GlobalVar.Transfer_byte!=null){
			// Both cases look for an outgoing packet with header 0xA1 and bytes 4 and 5 equal to
			// 02 01. They post message 47 and stop the flow, but the write that Wait_run makes
			// right after this call still happens.
			if(temp_get_byte[3] == 0x02
					&& temp_get_byte[4] == 0x01
					&& GlobalVar.Transfer_byte[0][0] == (byte)0xA1
					&&GlobalVar.Transfer_byte[0][4] == 0x02
					&&GlobalVar.Transfer_byte[0][5] == 0x01){
				Message m = new Message();
				m.what = 47;
				QuaretorMain_1.mMsg.sendMessage(m);
				GlobalVar.goFlow = false;
				GlobalVar.ActMode = "";
			}else if(GlobalVar.ActMode.equals("AuthFinish")
					&& GlobalVar.Transfer_byte[0][0] == (byte)0xA1
					&&GlobalVar.Transfer_byte[0][4] == 0x02
					&&GlobalVar.Transfer_byte[0][5] == 0x01){
				Message m = new Message();
				m.what = 47;
				QuaretorMain_1.mMsg.sendMessage(m);
				GlobalVar.goFlow = false;
				GlobalVar.ActMode = "";
			}
		}

	}

}
