package com.imagpay.enums;

/**
 * Stand-in for the ZC02 reader SDK's choice of acquirer whose format the enciphered card data take (the SDK is
 * not served).
 */
public enum PayCompany {
	XMPAY
}
