/*
 * Plain record of an app package's version, file URL and description.
 */
package com.melrato.keybutler.ota.model;

public class APK {
    public String version;
    public String file_url;
    public String description;
}
