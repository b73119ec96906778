/*
 * Result that adds one success flag to the inherited communication status.
 */
package com.mf.mpos.pub.result;

public class FlagResult extends BaseResult {
    public boolean success;
}
