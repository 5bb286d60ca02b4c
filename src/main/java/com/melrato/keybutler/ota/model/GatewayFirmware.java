/*
 * Plain record of a gateway firmware release's id, model, version and description.
 */
package com.melrato.keybutler.ota.model;

public class GatewayFirmware {
    public int id;
    public String model_name;
    public String version;
    public String description;
}
