package com.imagpay.enums;

/**
 * Stand-in for the ZC02 reader SDK's PIN pad events (the SDK is not served); the stand-in reader has no PIN pad,
 * so it reports none.
 */
public enum PinPadEvent {
}
