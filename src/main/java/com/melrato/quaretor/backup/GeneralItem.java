/*
 * Upload entry that tags a payload with its operation, backup number and simple class name.
 */
package com.melrato.quaretor.backup;

public class GeneralItem implements Item {

    public String op;
    public int num;
    public String class_name;
    public Object fields;

}
