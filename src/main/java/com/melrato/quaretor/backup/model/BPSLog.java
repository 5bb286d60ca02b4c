/*
 * Log record identified by SN and sub_SN; createOrUpdate accepts it and the downloader fills logs
 * with it.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSLog implements CreateOrUpdatable {

    public String SN;
    public String sub_SN;
    public String FID;
    public String DID_FID_SN;
    public String time;
    public int event;
    public String adjust_flag;
    public String auto_DID;

}
