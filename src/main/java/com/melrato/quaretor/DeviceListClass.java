/*
 * Nested holder with two string lists, DeviceAddr_List and NO, both starting empty.
 */
package com.melrato.quaretor;

import java.util.ArrayList;

public class DeviceListClass {
	public static class DeviceList {
		ArrayList<String> DeviceAddr_List = new ArrayList<String>();
		ArrayList<String> NO = new ArrayList<String>();

	}
}
