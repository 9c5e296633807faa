/*
 * Holds one contact's name and email address together with a checked flag; name and email are
 * fixed at construction, and only the flag can change afterwards.
 */
package com.quasano.pictwitter.beans;

/**
 * One contact of a mailbox: a name, an address and whether it is checked for an invitation.
 */
public class NameAndEmail {
	private String name;
	private String email;
	private boolean checked;

	public NameAndEmail(String name, String email, boolean checked) {
		this.name = name;
		this.email = email;
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
