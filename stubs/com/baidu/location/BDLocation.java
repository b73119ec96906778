package com.baidu.location;

/**
 * Stand-in for the location SDK's fix (not served on Maven Central): a place with its address
 * parts, as the stand-in LocationClient reports it.
 */
public class BDLocation {
	private final String province;
	private final String city;
	private final String district;
	private final String street;

	public BDLocation(String province, String city, String district, String street) {
		this.province = province;
		this.city = city;
		this.district = district;
		this.street = street;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}
}
