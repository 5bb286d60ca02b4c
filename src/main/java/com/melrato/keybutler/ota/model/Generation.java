/*
 * Three generations, each given a countLimit of 10 through the constructor.
 */
package com.melrato.keybutler.ota.model;

public enum Generation {
	YOUNG(10),
	MIDDLE(10),
	OLD(10);

	/**
	 * Public and not final, so a change here affects every user of that constant.
	 */
	public int countLimit;

	private Generation(int countLimit) {
		this.countLimit = countLimit;
	}
}
