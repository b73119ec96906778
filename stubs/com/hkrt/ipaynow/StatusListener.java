package com.hkrt.ipaynow;

/**
 * Stand-in for the reader SDK's status callbacks of this variant (not in the tree): the same callbacks as
 * com.cylalix.tymposlib.hkinter.StatusListener.
 */
public interface StatusListener extends com.cylalix.tymposlib.hkinter.StatusListener {
}
