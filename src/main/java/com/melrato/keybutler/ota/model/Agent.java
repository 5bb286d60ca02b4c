/*
 * Plain record tying an id and connect time to a gateway and its firmware.
 */
package com.melrato.keybutler.ota.model;

public class Agent {
    public int id;
    @Deprecated
    public String DID;
    public String connect_time;
    public Gateway gateway;
    public GatewayFirmware gateway_firmware;
}
