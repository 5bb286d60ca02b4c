/*
 * Holds a client sync result: client arrays grouped by category, plus string arrays for
 * not-registered and ghost entries.
 */
package com.melrato.keybutler.ota.model;

public class ClientSyncingResult {

    public Client[] active_clients;

    public Client[] server_auto_add;

    public Client[] server_activate;

    public Client[] server_inactivate;

    public String[] not_registered;

    public String[] ghost_clients;
}
