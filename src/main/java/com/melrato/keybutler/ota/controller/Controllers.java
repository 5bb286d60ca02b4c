package com.melrato.keybutler.ota.controller;

/**
 * Static controller references shared with other classes.
 */
public class Controllers {
    
    /**
     * Set elsewhere; stays null until assigned.
     */
    public static EventListController eventList;
    
}
