/*
 * Status code, flag and error text that every response shares.
 */
package com.minerix.services;

import java.io.Serializable;

public class BaseResponse implements Serializable {
	public int code;
	public Boolean status;
	public String error;
}
