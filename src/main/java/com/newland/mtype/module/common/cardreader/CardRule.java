package com.newland.mtype.module.common.cardreader;

/**
 * 读卡规则: ALLOW_LOWER lets a chip card be read by its magnetic stripe as well.
 */
public enum CardRule {
    ALLOW_LOWER
}
