/*
 * Runs logcat in dump mode and collects its output into one string. The -d flag makes logcat exit
 * after printing its buffer, which lets the read loop reach end of stream.
 */
package com.melrato.keybutler.util.debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the current logcat output for a given tag.
 */
public class LogcatHelper
{

	
	private LogcatHelper() {

    }
	
	
    public static String getLog(String tagName) 
    {
    	try 
    	{  
    		Process process = Runtime.getRuntime().exec("logcat -d \"" + tagName + "\"");  
    		BufferedReader bufferedReader = new BufferedReader(  
    				new InputStreamReader(process.getInputStream()));  
            
    		StringBuilder log = new StringBuilder();  
    		String line = "";
    		while ((line = bufferedReader.readLine()) != null) 
            {
            	// Lines are joined with no separator, so the result contains no line breaks.
            	log.append(line);  
            }
    		return log.toString();  
    	} 
    	catch (IOException e)
    	{  
    		e.printStackTrace();  
    	} 

    	// Reached only when starting the process or reading its output fails.
    	return null; 
    }  
}
