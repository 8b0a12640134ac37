package com.melrarel.contactbackup.utils;

/**
 * One value of a contact (a number, an email or the name) with its type.
 */
public class Contact {
	private String data;
	private int type;

	public Contact(String data, int type) {
		this.data = data;
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public int getType() {
		return type;
	}
}
