/*
 * Base type for queued OTA requests. Each one gets a random id and a creation time. Subclasses
 * call execute here first to raise a counter, then make their own API call. RequestInflater
 * restores stored requests and sets their transient context and storage fields.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Bytes;

import java.util.Date;
import java.util.UUID;

/**
 * Basic model of OTA request, can translate to JSON that is used to be saved in
 * database.
 */
public abstract class Request implements Comparable<Request> {
	/**
	 * Raised on each execute after setPending; PendingRequestHandler compares it with
	 * Generation.countLimit.
	 */
	public int executeCountWhilePending = 0;
	public int executeCountWhileNotPending = 0;
	protected boolean isPending = false;
	public final String id;
	public final Date createDate;
	public final Operation operation;
	transient Context mContext;
	transient Infos mInfos;
	transient CoreDB mCoreDB;
	transient VisibleEventKeeper mVisibleEventKeeper;

	Request(Operation operation) {
		this.id = UUID.randomUUID().toString();
		this.createDate = new Date();
		this.operation = operation;
	}
	
	/**
	 * Must run before execute in any subclass, since they read mInfos, mCoreDB or mContext; the
	 * constructors and RequestInflater both call it.
	 */
	void initTransientFields(Context ctx) {
		this.mContext = ctx;
		this.mInfos = Infos.singleton(ctx);
		this.mCoreDB = CoreDB.singleton(ctx);
		this.mVisibleEventKeeper = VisibleEventKeeper.singleton(ctx);
	}

	public Result execute() {
		if(isPending) {
			executeCountWhilePending ++;
		} else {
			executeCountWhileNotPending ++;
		}
		return Result.SUCCESS;
	}

	@Override
	public int compareTo(Request another) {
		return this.createDate.compareTo(another.createDate);
	}

	public void setPending() {
		isPending = true;
	}

	public boolean isPending() {
		return isPending;
	}
	
	/**
	 * Linear search that returns the first client whose FID, as a hex string, equals FID exactly,
	 * or null if none matches; FID must use the same hex form that Bytes.toHexString produces.
	 */
	Client getClientByFID(Client[] clients, String FID) {
		for(Client c : clients) {
			if(Bytes.toHexString(c.FID()).equals(FID)) {
				return c;
			}
		}
		
		return null;
	}
}
