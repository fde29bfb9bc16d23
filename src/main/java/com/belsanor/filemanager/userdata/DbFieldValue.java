/*
 * Holds one column's value together with a length figure and a map of named string extras.
 */
package com.belsanor.filemanager.userdata;

import java.util.HashMap;

public class DbFieldValue<T> {

	private T value = null;
	private long length = 0;

	private HashMap<String, String> extras = null;

	public DbFieldValue(T value, long length) {
		this.value = value;
		this.length = length;

		// Created here so putExtra and getExtra never meet a null map; getExtra returns null for a
		// key never put.
		this.extras = new HashMap<String, String>();
	}

	public T value() {
		return value;
	}

	public long length() {
		return length;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void putExtra(String key, String value) {
		extras.put(key, value);
	}

	public String getExtra(String key) {
		return extras.get(key);
	}

	@Override
	public String toString() {
		return "DbFieldValue [value=" + value + ", length=" + length
				+ ", extras=" + extras + "]";
	}

}
