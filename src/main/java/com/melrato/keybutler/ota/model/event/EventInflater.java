/*
 * Turns event JSON into the matching Event subclass. inflateFromServer reads only the operation
 * field first, maps it to an Operation constant and picks the subclass to deserialize the whole
 * text into, falling back to Event_Unknown. It then binds the transient helpers. inflateFromDB
 * reads a stored row's JSON and flags, inflates it the same way, and overlays the app-side read
 * flag and backup operation.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Json;

public class EventInflater {

	public static Event inflateFromServer(Context context, String eventJSON) {
		// Only the operation field is read here; the full text is parsed again by Json.toObject
		// below.
		String op = Json.toJsonObject(eventJSON).get("operation").getAsString();
		Operation operation = null;
		// valueOf throws for names that are not constants; the empty catch leaves operation null
		// so the Event_Unknown branch is taken.
		try {
			operation = Operation.valueOf(op);
		} catch (Exception e) {
		}

		Event event;
		// Operation strings this app does not know become unknown events
		if (operation == null) {
			event = Json.toObject(eventJSON, Event_Unknown.class);
		} else switch (operation) {
		case CLAIM_LOCK:
			event = Json.toObject(eventJSON, Event_ClaimLock.class);
			break;
		case UPDATE_LOCK:
			event = Json.toObject(eventJSON, Event_UpdateLock.class);
			break;
		case ADD_CLIENT:
			event = Json.toObject(eventJSON, Event_AddClient.class);
			break;
		case FIRST_CREDENTIAL:
			event = Json.toObject(eventJSON, Event_FirstCredential.class);
			break;
		case ADD_CLIENT_ACCEPTED:
		case ADD_CLIENT_REJECTED:
			event = Json.toObject(eventJSON, Event_AddClientResult.class);
			break;
		case UPDATE_CREDENTIAL:
			event = Json.toObject(eventJSON, Event_UpdateCredential.class);
			break;
		case UPDATE_CREDENTIAL_RECEIVED:
			event = Json.toObject(eventJSON, Event_UpdateCredentialResult.class);
			break;
		case DELETE_CLIENT:
			event = Json.toObject(eventJSON, Event_DeleteClient.class);
			break;
		case DELETE_CLIENT_RECEIVED:
			event = Json.toObject(eventJSON, Event_DeleteClientResult.class);
			break;
		case ADD_LOG:
			event = Json.toObject(eventJSON, Event_AddLog.class);
			break;
		case UPDATE_ACCOUNT:
			event = Json.toObject(eventJSON, Event_UpdateAccount.class);
			break;
		case CONFIRM_CLIENT:
			event = Json.toObject(eventJSON, Event_ConfirmClient.class);
			break;
		case CONFIRM_CLIENT_RESULT:
			event = Json.toObject(eventJSON, Event_ConfirmCientResult.class);
			break;
		case SUSPEND_RESTORE:
			event = Json.toObject(eventJSON, Event_SuspendRestore.class);
			break;
		case SUSPEND_RESTORE_RECEIVED:
			event = Json.toObject(eventJSON, Event_SuspendRestoreResult.class);
			break;
		case CLIENT_BECOME_GHOST_ON_SERVER:
			event = Json.toObject(eventJSON, Event_ClientBecomeGhostOnServer.class);
			break;
		case CLIENT_BECOME_GHOST_ON_APP:
			event = Json.toObject(eventJSON, Event_ClientBecomeGhostOnApp.class);
			break;
		case LOCAL_CLAIM_LOCK:
			event = Json.toObject(eventJSON, LocalEvent_ClaimLock.class);
			break;
		case LOCAL_AUTO_UNLOCK:
			event = Json.toObject(eventJSON, LocalEvent_AutoUnlock.class);
			break;
		case LOCAL_DENOUNCE_LOCK:
			event = Json.toObject(eventJSON, LocalEvent_DenounceLock.class);
			break;
		case LOCAL_CLIENT_BECOME_GHOST_ON_SERVER:
			event = Json.toObject(eventJSON, LocalEvent_ClientBecomeGhostOnServer.class);
			break;
		case WIFI_SEND_LOG_V2:
			event = Json.toObject(eventJSON, WifiEvent_SendLogV2.class);
			break;
		case WIFI_ADD_PASSWORD:
			event = Json.toObject(eventJSON, WifiEvent_AddPassword.class);
			break;
		default:
			event = Json.toObject(eventJSON, Event_Unknown.class);
		}

		// Without this step, methods that use the context-backed helpers would find them null.
		event.initTransientFields(context);
		return event;
	}

	public static Event inflateFromDB(Context context, Cursor cursor) {
		String json_str = cursor.getString(cursor.getColumnIndex(VisibleEventKeeper.Column.DATA.name()));
		// Stored as an integer where only 1 means read; any other value gives false below.
		int isReadOnApp = cursor.getInt(cursor.getColumnIndex(VisibleEventKeeper.Column.IS_READ_ON_APP.name()));
		String backupOp = cursor.getString(cursor.getColumnIndex(VisibleEventKeeper.Column.BACKUP_OP.name()));

		// Stored JSON goes through the same path as server JSON, so the subclass choice and helper
		// binding match.
		Event event = inflateFromServer(context, json_str);
		event.isReadOnApp = (isReadOnApp == 1);
		// A SQL NULL column yields null here, replacing the "" default.
		event.backupOp = backupOp;
		return event;
	}
}
