/*
 * Plain holder for integration settings: merchant id, app key, API URL, version, channel, region,
 * signing key, notify and return URLs, and an extra string. Each is a String whose setter stores
 * the value as given and whose getter returns it, with no defaults or checks, so every field reads
 * null until set.
 */
package com.lk.td.pay.beans;

public class ConfigBean {
	private String merchantId;
	private String appKey;
	private String apiUrl;
	private String version;
	private String channel;
	private String region;
	/**
	 * toString is not overridden, so printing this object shows the class name and hash code
	 * rather than this key.
	 */
	private String signKey;
    private String notifyUrl;
    private String returnUrl;
	private String extra;

	public String getSignKey() {
		return signKey;
	}

	public void setSignKey(String signKey) {
		this.signKey = signKey;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
