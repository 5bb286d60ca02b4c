/*
 * Links the visible event keeper to the backup service. signIn loads events from a finished
 * BackupDownloader into the keeper. A backup cycle runs on one instance. addBackupItems takes up
 * to 50 create-or-update and 50 deletable events, gives each a fresh backup number, queues it on
 * the uploader and remembers both lists. handleBackupResult then matches the server's result
 * numbers to those lists. It must follow addBackupItems on the same instance, because it reads the
 * remembered lists.
 */
package com.melrato.quaretor.backup;

import com.melrato.quaretor.backup.model.BPSEvent;
import com.melrato.quaretor.backup.model.OTAEvent;
import com.melrato.quaretor.backup.model.WIFIEvent;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.request.PendingRequestHandler;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;

import java.util.Arrays;
import java.util.List;

public class OTABackupManager {

    private static final int MAX_COOUNT = 50;

    private List<Event> mCreateOrUpdatableEvents;
    private List<Event> mDeletableEvents;

    /**
     * Expects bpsEvents, otaEvents and wifiEvents to be filled. Each conversion has its own try,
     * so an event that throws or maps to null is skipped alone.
     */
    public static void signIn(BackupDownloader downloader) {
        VisibleEventKeeper keeper = keeper();
        for (BPSEvent bpsEvent : downloader.bpsEvents) {
            try {
                Event event = bpsEvent.toEvent();
                if (event != null) keeper.add(event);
            } catch (Exception ignored) {

            }
        }
        for (OTAEvent otaEvent : downloader.otaEvents) {
            try {
                Event event = otaEvent.toEvent();
                if (event != null) keeper.add(event);
            } catch (Exception ignored) {

            }
        }
        for (WIFIEvent wifiEvent : downloader.wifiEvents) {
            try {
                Event event = wifiEvent.toEvent();
                if (event != null) keeper.add(event);
            } catch (Exception ignored) {

            }
        }
    }

    public static void enableBackup() {
        keeper().enableBackup();
    }

    public static void disableBackup() {
        keeper().disableBackup();
    }

    /**
     * Each list is capped at MAX_COOUNT, so this returns at most 100 even when the keeper holds
     * more.
     */
    public static int remainingBackupItemCount() {
        int count = 0;
        count += getCreateOrUpdatableEvents().size();
        count += getDeletableEvents().size();
        return count;
    }

    public static int remainingPendingRequestCount() {
        return PendingRequestHandler.singleton().getRequestsCount();
    }

    /**
     * Runs once per cycle; the remembered lists replace those of any earlier cycle.
     */
    public void addBackupItems(BackupUploader uploader) {
        Infos infos = Infos.singleton();
        mCreateOrUpdatableEvents = getCreateOrUpdatableEvents();
        for (Event event : mCreateOrUpdatableEvents) {
            // The number is stored on the event as well as in the upload item, so a result's num
            // can later be traced back to this event.
            event.backupNum = infos.getBackupNO_Add();
            CreateOrUpdatable fields = event.toCreateOrUpdatable();
            uploader.createOrUpdate(fields, event.backupNum);
        }
        mDeletableEvents = getDeletableEvents();
        for (Event event : mDeletableEvents) {
            event.backupNum = infos.getBackupNO_Add();
            Deletable fields = event.toDeletable();
            uploader.delete(fields, event.backupNum);
        }
    }

    public void handleBackupResult(ResultWithData<BackupResult[]> response) {
        // A failed upload changes nothing in the keeper.
        if (response.result != Result.SUCCESS) return;
        for (BackupResult result : response.data) {
            Event event = getEventByBackupNum(result.num);
            // Results with an exception, or with a num not matched in this cycle, are skipped and
            // leave their events as they are in the keeper.
            if (event == null || result.exception != null) continue;
            // Create-or-update membership is checked first, so an event in both lists is treated
            // as an update.
            if (mCreateOrUpdatableEvents.contains(event)) {
                keeper().updateWithoutBackup(event);
            } else if (mDeletableEvents.contains(event)) {
                keeper().deleteWithoutBackup(event);
            }
        }
    }

    private static VisibleEventKeeper keeper() {
        return VisibleEventKeeper.singleton();
    }

    private static List<Event> getCreateOrUpdatableEvents() {
        Event[] events = keeper().getAllCreateOrUpdatable();
        // Only the first MAX_COOUNT are kept: from 120 events, indexes 0 to 49 are used.
        if (events.length > MAX_COOUNT) {
            events = Arrays.copyOfRange(events, 0, MAX_COOUNT);
        }
        return Arrays.asList(events);
    }

    private static List<Event> getDeletableEvents() {
        Event[] events = keeper().getAllDeletable();
        if (events.length > MAX_COOUNT) {
            events = Arrays.copyOfRange(events, 0, MAX_COOUNT);
        }
        return Arrays.asList(events);
    }

    /**
     * Linear search over both remembered lists, returning the first event with this number.
     */
    private Event getEventByBackupNum(int num) {
        for (Event event : mCreateOrUpdatableEvents) {
            if (event.backupNum == num) return event;
        }
        for (Event event : mDeletableEvents) {
            if (event.backupNum == num) return event;
        }
        return null;
    }

}
