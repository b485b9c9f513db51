/*
 * ApiClient.getRecords fills it: sessionId with the amount, userName with the order, email with
 * the time and regFrom with the status.
 */
package com.privaria.usertraffic.app.model;

public class UserRecord {
	public String sessionId;
	public String userName;
	public String email;
	public String regFrom;
}
