/*
 * Login response: the user's first name, last name and birth date.
 */
package com.minerix.services;

public class AuthResponse extends BaseResponse {
	public String fname;
	public String lname;
	public String dob;
}
