package com.imagpay.enums;

/**
 * Stand-in for the ZC02 reader SDK's card events (the SDK is not served): a stripe swiped, a chip card
 * inserted or removed, a chip card swiped (to be inserted instead).
 */
public enum CardDetected {
	SWIPED, INSERTED, REMOVED, ICCHIP
}
