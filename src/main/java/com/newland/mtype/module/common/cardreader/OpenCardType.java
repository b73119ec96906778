package com.newland.mtype.module.common.cardreader;

/**
 * 开启的读卡方式: magnetic stripe, contact chip, contactless chip.
 */
public enum OpenCardType {
    SWIPER, ICCARD, NCCARD
}
