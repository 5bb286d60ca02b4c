/*
 * Rebuilds a stored request from its JSON text: the operation selects the concrete class to parse
 * into, and the result gets its context and storage singletons set before it is returned.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Json;

/**
 * Inflate a {@link Request} that is context-related.
 * 
 */
public class RequestInflater {

	/**
	 * A new request type must be added here, or stored requests of that operation make this throw
	 * IllegalArgumentException.
	 */
	public static Request inflate(Context ctx, Operation action, String v) {
		Request r;
		switch (action) {
		case CLAIM_LOCK: {
			r = Json.toObject(v, Request_ClaimLock.class);
			break;
		}
		case UPDATE_LOCK: {
			r = Json.toObject(v, Request_UpdateLock.class);
			break;
		}
		case ADD_CLIENT: {
			r = Json.toObject(v, Request_AddClient.class);
			break;
		}
		case FIRST_CREDENTIAL: {
			r = Json.toObject(v, Request_FirstCredential.class);
			break;
		}
		// Both outcomes share one class; Request_AddClientResult reads the operation back to tell
		// accepted from rejected.
		case ADD_CLIENT_ACCEPTED:
		case ADD_CLIENT_REJECTED: {
			r = Json.toObject(v, Request_AddClientResult.class);
			break;
		}
		case UPDATE_CREDENTIAL: {
			r = Json.toObject(v, Request_UpdateCredential.class);
			break;
		}
		case UPDATE_CREDENTIAL_RECEIVED: {
			r = Json.toObject(v, Request_UpdateCredentialResult.class);
			break;
		}
		case DELETE_CLIENT: {
			r = Json.toObject(v, Request_DeleteClient.class);
			break;
		}
		case DELETE_CLIENT_RECEIVED: {
			r = Json.toObject(v, Request_DeleteClientResult.class);
			break;
		}
		case ADD_LOG: {
			r = Json.toObject(v, Request_AddLog.class);
			break;
		}
		case UPDATE_ACCOUNT: {
			r = Json.toObject(v, Request_UpdateAccount.class);
			break;
		}
		case CONFIRM_CLIENT:{
			r = Json.toObject(v, Request_ConfirmClient.class);
			break;
		}
		case SUSPEND_RESTORE: {                
			r = Json.toObject(v, Request_SuspendRestore.class);
			break;
		}
		case SUSPEND_RESTORE_RECEIVED:{		
			r = Json.toObject(v, Request_SuspendRestoreResult.class);
			break;
		}
		case SYNC_CLIENTS: {
			r = Json.toObject(v, Request_SyncClients.class);
			break;
		}
		case CHECK_APP: {
			r = Json.toObject(v, Request_CheckApp.class);
			break;
		}
		case LOCK_QUERY: {
			r = Json.toObject(v, Request_QueryLock.class);
			break;
		}
		default: {
			throw new IllegalArgumentException();
		}
		}
		// The transient context and storage references are set here, so execute finds mInfos,
		// mCoreDB and mContext ready whatever the parser left in them.
		r.initTransientFields(ctx);
		
		return r;
	}

}
