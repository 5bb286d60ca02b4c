/*
 * Constructing it resets shared static connection, scanning, monitoring, transfer and log-count
 * state across several classes to disconnected, idle defaults and clears the stored device
 * address; it keeps no state of its own.
 */
package com.melrato.quaretor;

import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.lime.MyApp;

import nfc.api.GlobalVar;

public class ClearGlobal_Var {

	public ClearGlobal_Var() {
		MyApp.BLE_Block = false;
		MyApp.mDeviceAddress = "";
		GlobalVar.BLE_DisConnected = true;
		// An exception from setting the scanner flags is swallowed so the remaining resets still
		// run.
		try {
			AutoScan.mScanning = true;
			AutoScan_21.mScanning=true;			
		} catch (Exception ex) {

		}

		GlobalVar.Re_Connecting = "";
		GlobalVar.Comm_Block = false;
		GlobalVar.MonitorCount = 0;
		GlobalVar.MonitorCount_FW = 0;
		GlobalVar.Resend_CountQty = 0;
		BluetoothLeService.NowState = 0;
		PureControl.StartMonitor = false;
		PureControl.nowCount = 0;
		GlobalVar.IncreaseSN = 0;
		GlobalVar.Transfer_byte = null;
		GlobalVar.Get_byte = null;
		BLE_UpdateData.GetLogQty = 0;
		BLE_UpdateData.Total_Log_Qty = 0;
		GlobalVar.StepSN = 0;
		GlobalVar.PackDone = true;
		GlobalVar.RunAutoEvent = false;
		GlobalVar.goFlow = true;
	}
}
