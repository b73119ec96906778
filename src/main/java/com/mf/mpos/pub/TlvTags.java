/*
 * Holds the raw tag bytes of EMV and PBOC data elements as they appear on the wire; callers
 * compare them by content, for example through TlvItem.hasTag.
 */
package com.mf.mpos.pub;

/**
 * EMV/PBOC 标签
 */
public class TlvTags {
	/**
	 * A one-byte tag has low five bits not all set, as 0x5A; a two-byte tag starts with low bits
	 * 0x1F, as 0x5F or 0x9F, which is how parseTlv tells the tag length.
	 */
	public static final byte[] PAN = { 0x5A };
	public static final byte[] PAN_SEQUENCE_NUMBER = { 0x5F, 0x34 };
	public static final byte[] TRACK2_DATA = { 0x57 };
	public static final byte[] EXPIRY_DATE = { 0x5F, 0x24 };

	/**
	 * The casts are needed because bytes such as 0x9F exceed Java's signed byte range.
	 */
	public static final byte[] APP_CRYPTOGRAM = { (byte) 0x9F, 0x26 };
	public static final byte[] CRYPTOGRAM_INFO_DATA = { (byte) 0x9F, 0x27 };
	public static final byte[] ISSUER_APP_DATA = { (byte) 0x9F, 0x10 };
	public static final byte[] UNPREDICTABLE_NUMBER = { (byte) 0x9F, 0x37 };
	public static final byte[] APP_TRANSACTION_COUNTER = { (byte) 0x9F, 0x36 };
	public static final byte[] TERMINAL_VERIFICATION_RESULTS = { (byte) 0x95 };
	public static final byte[] TRANSACTION_DATE = { (byte) 0x9A };
	public static final byte[] TRANSACTION_TYPE = { (byte) 0x9C };
	public static final byte[] AMOUNT_AUTHORISED = { (byte) 0x9F, 0x02 };
	public static final byte[] TRANSACTION_CURRENCY_CODE = { 0x5F, 0x2A };
	public static final byte[] APP_INTERCHANGE_PROFILE = { (byte) 0x82 };
	public static final byte[] TERMINAL_COUNTRY_CODE = { (byte) 0x9F, 0x1A };
	public static final byte[] AMOUNT_OTHER = { (byte) 0x9F, 0x03 };
	public static final byte[] TERMINAL_CAPABILITIES = { (byte) 0x9F, 0x33 };
	public static final byte[] CVM_RESULTS = { (byte) 0x9F, 0x34 };
	public static final byte[] TERMINAL_TYPE = { (byte) 0x9F, 0x35 };
	public static final byte[] IFD_SERIAL_NUMBER = { (byte) 0x9F, 0x1E };
	public static final byte[] DEDICATED_FILE_NAME = { (byte) 0x84 };
	public static final byte[] APP_VERSION_NUMBER = { (byte) 0x9F, 0x09 };
	public static final byte[] TRANSACTION_SEQUENCE_COUNTER = { (byte) 0x9F, 0x41 };
	// 卡产品标识信息
	public static final byte[] CARD_PRODUCT_INFO = { (byte) 0x9F, 0x63 };
	// 发卡行脚本结果
	public static final byte[] ISSUER_SCRIPT_RESULT = { (byte) 0xDF, 0x31 };
}
