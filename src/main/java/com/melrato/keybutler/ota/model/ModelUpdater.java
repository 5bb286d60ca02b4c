/*
 * Caches the server's firmware and manufacturer lists. Call getMetaData first to learn the server
 * timestamp, then hasNewVersion to compare it with the stored XML version, then getAllData to
 * download. Both network calls read the token from Infos. Neither call stores the new timestamp.
 */
package com.melrato.keybutler.ota.model;

import android.content.Context;

import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.storage.Infos;

/**
 * Downloads and holds the server's firmware (model) and manufacturer lists. Until getAllData
 * succeeds both lists are empty.
 */
public class ModelUpdater {

	private Context mContext;
	/**
	 * Zero until getMetaData succeeds, so hasNewVersion stays false unless the stored version is
	 * negative.
	 */
	private int mServerTimestamp;
	private Firmware[] mFirmwares = new Firmware[0];
	private Manufacturer[] mManufacturers = new Manufacturer[0];

	public ModelUpdater(Context context) {
		mContext = context;
	}

	/**
	 * Fetches the version timestamp of the server's lists.
	 */
	public Result getMetaData() {
		ResultWithData<Integer> rd = FirmwareApi.getModelsTimestamp(Infos.singleton(mContext).getToken());
		if (rd.result == Result.SUCCESS) {
			mServerTimestamp = rd.data;
		}
		return rd.result;
	}

	public boolean hasNewVersion() {
		return mServerTimestamp > Infos.singleton(mContext).getXmlVersion();
	}

	/**
	 * Downloads both lists; they replace the held ones only if both downloads succeed.
	 */
	public Result getAllData() {
		String token = Infos.singleton(mContext).getToken();
		ResultWithData<Firmware[]> firmwares = FirmwareApi.getAllFirmwares(token);
		// A failed firmware download returns before the manufacturer request is sent.
		if (firmwares.result != Result.SUCCESS) {
			return firmwares.result;
		}
		ResultWithData<Manufacturer[]> manufacturers = FirmwareApi.getAllManufacturers(token);
		if (manufacturers.result != Result.SUCCESS) {
			return manufacturers.result;
		}
		// Assigned only here, after both downloads succeeded, so the two arrays always come from
		// one download.
		mFirmwares = firmwares.data;
		mManufacturers = manufacturers.data;
		return Result.SUCCESS;
	}

	public int getServerTimestamp() {
		return mServerTimestamp;
	}

	public Firmware[] getAllFirmwares() {
		return mFirmwares;
	}

	/**
	 * Never null: an unknown code gives a manufacturer with an empty website.
	 */
	public Manufacturer getManufacturer(String manufacturerCodeName) {
		// Entries with a null code name are skipped. A null argument matches nothing and gets the
		// fallback.
		for (Manufacturer m : mManufacturers) {
			if (m.code_name != null && m.code_name.equals(manufacturerCodeName))
				return m;
		}
		Manufacturer unknown = new Manufacturer();
		unknown.code_name = manufacturerCodeName;
		unknown.website = "";
		return unknown;
	}
}
