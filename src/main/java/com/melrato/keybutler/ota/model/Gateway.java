/*
 * Plain record of a gateway's id, model name and firmware version.
 */
package com.melrato.keybutler.ota.model;

public class Gateway {
    public int id;
    public String model_name;
    public String firmware_version;
}
