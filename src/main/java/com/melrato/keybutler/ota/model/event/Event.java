/*
 * Base type for events received from the server or created locally: subclasses supply the title,
 * message, briefing and execute, while this class derives the operation, kind and sort date from
 * the JSON fields. An event inflated from JSON needs initTransientFields before any method that
 * reads the transient helpers, such as the name lookups, saveAndRefreshUI or trySetEventAsRead.
 * getType sorts the operation string into OTA, LOCAL or WIFI. That kind chooses the backup record,
 * the database key prefix and whether saveAndRefreshUI accepts the event. Non-OTA events are
 * stored as visible, announced by a notification, and then pushed to the badge counts and the open
 * event list.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;
import android.content.Intent;

import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;
import com.melrato.quaretor.backup.model.BPSEvent;
import com.melrato.quaretor.backup.model.OTAEvent;
import com.melrato.quaretor.backup.model.WIFIEvent;
import com.melrato.quaretor.tabpage.a_BriefingStep;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.controller.Controllers;
import com.melrato.keybutler.ota.model.BleErrorType;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.EventType;
import com.melrato.keybutler.ota.model.OdinErrorType;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.EventKeeper;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.ui.NotificationSender;

import java.util.Date;

public abstract class Event implements Comparable<Event> {

	public int account;
    public int backupNum;
    public String operation;
    public int type;
    public String seq_number;
    public String roll_number;
    public String created_epoch;
    public BleErrorType bleErrorType;
    public OdinErrorType odinErrorType;
    public boolean isReadOnApp;
    public String backupOp = "";
    
    // Read/unread flag of the event.
    public boolean is_read;
    // Whether the user accepted the request.
    public TriBoolean isAccepted = TriBoolean.OTHER;
    // Invalid events are only reported to the server as read and are not executed.
    public boolean valid;


    /*
     * Fields filled from the server JSON.
     */
    public int status;
    public String action_url;
    public String DID;
    public String id;
    public String message;
    public long timestamp_in_millis;
    public Credential credential;
    public int sender;
    public String sender_uuid;
    public String sender_email;
    public String sender_name;
    public String account_uuid;
    public String account_email;
    public String lock_name;
    public String version;
    
    /**
     * These helpers are null until initTransientFields sets them; the transient modifier keeps
     * them out of serialized data.
     */
    transient Context mContext;
    transient Infos mInfos;
    transient CoreDB mCoreDB;
    transient EventKeeper mEventKeeper;
    transient VisibleEventKeeper mVisibleEventKeeper;
    transient PendingRequestMaker mPendingRequestMaker;
    
    public abstract String title(); // Sub class
    public abstract String message(); // Sub class
    public abstract void setBriefing(BriefingController briefingController); // Sub class
    public abstract void execute(); // Sub class

	@Override
	public int compareTo(Event another) {
		// Orders events by created_epoch, so a missing or non-numeric value on either side throws
		// NumberFormatException.
		return this.getSortingDate().compareTo(another.getSortingDate());
    }
    
    public Operation getOperation() {
    	// valueOf throws IllegalArgumentException for a string that is not a constant name, and
    	// NullPointerException when operation is null.
    	return Operation.valueOf(this.operation);
    }
    
    public int getSeqNumber() {
    	// seq_number must be a decimal integer string, otherwise parseInt throws.
    	return Integer.parseInt(this.seq_number);
    }
    
    public int getRollNumber() {
    	return Integer.parseInt(this.roll_number);
    }
    
    public String getLatestSenderName() {
    	// Prefers the current name Infos holds for sender_uuid, then falls back to the name
    	// carried in the event, then to "", so the result is never null.
    	String ans = mInfos.getUserNameByFID(this.sender_uuid);
    	if ((ans == null) || (ans.length() == 0)) {
    		ans = (this.sender_name != null)? this.sender_name: "";
    	}
		return ans;
    }
    
    public String getLatestLockName() {
    	// Same fallback order as getLatestSenderName, keyed by DID.
    	String ans = mInfos.getLockNameByDID(this.DID);
    	if ((ans == null) || (ans.length() == 0)) {
    		ans = (this.lock_name != null)? this.lock_name: "";
    	}
		return ans;
    }
    
    public Date getSortingDate() {
		// The cast applies before the multiply, so fractional seconds are dropped: "1500000000.75"
		// becomes 1500000000, then 1500000000000 ms.
		return(new Date((long) (Double.parseDouble(this.created_epoch)) * 1000));
	}
    
    public EventType getType() {
        EventType e;
        // Any operation not listed here throws, and so do toCreateOrUpdatable, toDeletable,
        // idForDB and saveAndRefreshUI, which all call this.
        switch (getOperation()) {
	        case CLAIM_LOCK:
	        case UPDATE_LOCK:
	        case ADD_CLIENT:
	        case FIRST_CREDENTIAL:
	        case ADD_CLIENT_ACCEPTED:
	        case ADD_CLIENT_REJECTED:
	        case UPDATE_CREDENTIAL:
	        case UPDATE_CREDENTIAL_RECEIVED:
	        case DELETE_CLIENT:
	        case DELETE_CLIENT_RECEIVED:
	        case ADD_LOG:
	        case UPDATE_ACCOUNT:
	        case CONFIRM_CLIENT:
	        case CONFIRM_CLIENT_RESULT:
	        case SUSPEND_RESTORE:
	        case SUSPEND_RESTORE_RECEIVED:
	        case BECOME_GHOST:
	        case CLIENT_BECOME_GHOST_ON_SERVER:
	        case CLIENT_BECOME_GHOST_ON_APP:
	        case SYNC_CLIENTS:
	        case CHECK_APP:
	        case LOCK_QUERY:
	        	e = EventType.OTA;
	        	break;
	        case LOCAL_CLAIM_LOCK:
	        case LOCAL_AUTO_UNLOCK:
	        case LOCAL_DENOUNCE_LOCK:
	        case LOCAL_CLIENT_BECOME_GHOST_ON_SERVER:
	        	e = EventType.LOCAL;
	        	break;
	        case WIFI_SEND_LOG_V2:
	        case WIFI_ADD_PASSWORD:
	        	e = EventType.WIFI;
	        	break;
	        default:
	        	throw new IllegalArgumentException("Unknown type");
        }
        return e;
    }
	public CreateOrUpdatable toCreateOrUpdatable() {
		CreateOrUpdatable createOrUpdatable;
		// The event kind picks the backup record class; the default arm only fires if getType
		// returns a kind not listed here.
		switch (getType()) {
			case OTA:
				createOrUpdatable = OTAEvent.fromEvent(this);
				break;
			case LOCAL:
				createOrUpdatable = BPSEvent.fromEvent(this);
				break;
			case WIFI:
				createOrUpdatable = WIFIEvent.fromEvent(this);
				break;
			default:
				throw new IllegalArgumentException("Unknown type");
		}
		return createOrUpdatable;
	}

	public Deletable toDeletable() {
		Deletable deletable;
		// Same mapping as toCreateOrUpdatable, returned as a Deletable.
		switch (getType()) {
			case OTA:
				deletable = OTAEvent.fromEvent(this);
				break;
			case LOCAL:
				deletable = BPSEvent.fromEvent(this);
				break;
			case WIFI:
				deletable = WIFIEvent.fromEvent(this);
				break;
			default:
				throw new IllegalArgumentException("Unknown type");
		}
		return deletable;
	}
    
    public String idForDB() {
    	EventType eventType = getType();
    	// Joins the kind and the id with a space, so equal ids of different kinds give different
    	// keys.
    	return eventType + " " + this.id;
    }
    
    void initTransientFields(Context context) {
    	// Fetches the shared singleton helpers; this must run before any method that reads the m
    	// fields.
    	mContext = context;
    	mInfos = Infos.singleton(context);
    	mCoreDB = CoreDB.singleton(context);
    	mEventKeeper = EventKeeper.singleton(context);
    	mVisibleEventKeeper = VisibleEventKeeper.singleton(context);
    	mPendingRequestMaker = PendingRequestMaker.singleton(context);
    }
    
    void trySetEventAsRead(String id) {
        // Reports the event to the server as read with the stored token; id must be an integer
        // string, otherwise parseInt throws.
        EventApi.setEventAsRead(
                mInfos.getToken(),
                Integer.parseInt(id));
    }
    
    public void saveAndRefreshUI() {
    	// OTA events are rejected here before anything is stored.
    	if ( this.getType() == EventType.OTA )
    		throw new IllegalArgumentException("OTA event is not allowed here");
    	// The event is added before refreshUIForAll so that the recounted badge numbers include
    	// it.
    	mVisibleEventKeeper.add(this);
        sendNotification();
        refreshUIForAll(mContext);
    }
    
    public static void refreshUIForAll(final Context context) {
    	// Badge counts always refresh; the event list refreshes only while a screen is registered
    	// in Controllers.eventList.
    	refreshUIForBadgeNumbers(context);
    	if (null != Controllers.eventList)
    		Controllers.eventList.refreshForNewEvent();
    }
    
    public static void refreshUIForBadgeNumbers(final Context context) {
        VisibleEventKeeper visibleEventKeeper = VisibleEventKeeper.singleton(context);
        // Total and unread visible counts are both read and passed to CoreDB together.
        int num1 = visibleEventKeeper.getCountForAll();
        int num2 = visibleEventKeeper.getCountForUnread();
		CoreDB.singleton(context).eventsChanged(num1, num2);
    }
    
    void sendNotification() {
    	Intent targetIntent = new Intent(mContext, a_BriefingStep.class);
    	// The whole event travels as JSON in the "EVENT" extra, so the briefing screen can rebuild
    	// it.
    	String event = Json.toString(this);
    	targetIntent.putExtra("EVENT", event);
		
		NotificationSender.Data data = new NotificationSender.Data();
		data.context = mContext;
		data.intent = targetIntent;
		// The id is derived from idForDB, so the same event always gets the same notification id.
		data.notificationId = this.idForDB().hashCode();
		data.mainText = title();
		data.subText = message();
		data.cancellable = true;
		NotificationSender.send(data);
    }
    
    /*
     * Helpers for building the title()/message() text.
     */
    String clientTileAndName() {
    	// These helpers prefix a localized label to the latest sender or lock name.
    	return mContext.getString(R.string.client) + ": " + getLatestSenderName();
    }
    
    String adminTitleAndName() {
    	return mContext.getString(R.string.pure_admin) + ": " + getLatestSenderName();
    }
    
    String lockTitleAndName() {
    	return mContext.getString(R.string.lock_name) + ": " + getLatestLockName();
    }
}
