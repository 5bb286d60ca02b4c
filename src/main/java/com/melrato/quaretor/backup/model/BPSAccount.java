/*
 * Account record in the backup; CreateOrUpdatable, so the uploader's createOrUpdate accepts it.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSAccount implements CreateOrUpdatable {

    public String FID;
    public String name;
    public String nick_name;
    public String email;
    public String code;
    public int type;

}
