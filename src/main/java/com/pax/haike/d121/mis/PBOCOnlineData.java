/*
 * Bundles the field 55 ICC data and the authorization response code into one object, stored and
 * returned as given with no checks.
 */
package com.pax.haike.d121.mis;

public class PBOCOnlineData {

	private byte[] onlineData;
	private String authRespCode;

	public String getAuthRespCode() {
		return authRespCode;
	}

	public byte[] getOnlineData() {
		return onlineData;
	}

	/**
	 * 
	 * @param authRespCode
	 *            授权响应码
	 */
	public void setAuthRespCode(String authRespCode) {
		this.authRespCode = authRespCode;
	}

	/**
	 * 
	 * @param onlineData
	 *            55域ICC数据
	 */
	public void setOnlineData(byte[] onlineData) {
		this.onlineData = onlineData;
	}

}
