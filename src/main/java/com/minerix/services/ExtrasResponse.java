/*
 * Reply type that adds the string fields fname, lname and age to BaseResponse.
 */
package com.minerix.services;

public class ExtrasResponse extends BaseResponse {
	public String fname;
	public String lname;
	public String age;
}
