/*
 * Holds one credits row: name, surname, link and role are set once in the constructor and only
 * read back through getters.
 */
package com.minerix.beans;

/**
 * One row of the credits list.
 */
public class CreditListItem {

	private String name;
	private String surname;
	private String link;
	private String role;

	public CreditListItem(String name, String surname, String link, String role) {
		this.name = name;
		this.surname = surname;
		this.link = link;
		this.role = role;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public String getLink() {
		return link;
	}

	public String getRole() {
		return role;
	}
}
