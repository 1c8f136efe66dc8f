/*
 * Intent aimed at DataSenderService that carries one upload payload and its connection settings as
 * extras. The constructor only keeps the settings in fields; setDataToSend writes the payload
 * together with all of them into the extras, so it has to be called before the intent is started.
 * The static getters hand out the extra keys, so the service reads back exactly the names written
 * here.
 */
package com.galvenor.analytics;

import android.app.Activity;
import android.content.Intent;

public class DataSenderIntent extends Intent 
{
	
	private static String dataToSendKey = "DATA_TO_SEND";
	private static String readTimeOutKey = "ReadTimeOutKey";
	private static String connectionTimeOutKey = "connectionTimeOutKey";
	private static String requestURLKey = "requestUrlKey";
	private static String sendMethodKey = "sendMethodKey";
	private static String isSecuredUrlKey = "isSecuredUrlKey";
	private static String preferencesFileNameKey = "PreferencesFileKey";
	/**
	 * Millisecond defaults, always replaced by the constructor; the service falls back to the same
	 * 10000 and 15000 when an extra is missing.
	 */
	private int readTimeout = 10000;
	private int connectionTimeOut = 15000;
	private String requestURL;
	private String sendMethod;
	private boolean isSecuredUrl;
	private final String preferencesFileName;

	public DataSenderIntent(Activity activity, String dataSenderActivity, String preferencesFileName,String requestURL,String sendMethod, boolean securedURL, int readTimeOut, int connectionTimeOut){
		super(activity, DataSenderService.class);
		this.requestURL = requestURL;
		this.sendMethod = sendMethod;
		this.isSecuredUrl = securedURL;
		this.connectionTimeOut = connectionTimeOut;
		this.readTimeout = readTimeOut;
		this.preferencesFileName = preferencesFileName;
	}
	

	/**
	 * Calling this again replaces the earlier extras, since putExtra overwrites values stored
	 * under the same key.
	 */
	public void setDataToSend(String fullData) {
		
		this.putExtra(dataToSendKey,fullData);
		this.putExtra(isSecuredUrlKey, isSecuredUrl);
		this.putExtra(sendMethodKey, sendMethod);
		this.putExtra(requestURLKey, requestURL);
		this.putExtra(readTimeOutKey, readTimeout);
		this.putExtra(connectionTimeOutKey, connectionTimeOut);
		this.putExtra(preferencesFileNameKey, preferencesFileName);
	}

	public static String getDataKey() {
		return dataToSendKey;
	}

	public static String getReadTimeOutKey() {
		return readTimeOutKey;
	}

	public static String getConnectionTimeOutKey() {
		return connectionTimeOutKey;
	}

	public static String getRequestURLKey() {
		return requestURLKey;
	}

	public static String getSendMethodKey() {
		return sendMethodKey;
	}

	public static String getIsSecuredUrlKey() {
		return isSecuredUrlKey;
	}
	
	public static String getPreferencesFileNameKey(){
		return preferencesFileNameKey;
	}

}
