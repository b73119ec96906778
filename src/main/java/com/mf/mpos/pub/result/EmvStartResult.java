/*
 * Result carrying a ready flag and a STARTEMVRESULT value beside the inherited status.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class EmvStartResult extends BaseResult {
    public boolean ready;
    public CommEnum.STARTEMVRESULT emvResult;
}
