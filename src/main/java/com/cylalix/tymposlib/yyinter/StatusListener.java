package com.cylalix.tymposlib.yyinter;

/**
 * YYMPOSManager的状态回调，与hkinter.StatusListener相同
 */
public interface StatusListener extends com.cylalix.tymposlib.hkinter.StatusListener {
}
