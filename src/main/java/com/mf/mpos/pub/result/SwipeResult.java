/*
 * Result carrying a SWIPECARDTYPE value on top of the inherited communication status.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class SwipeResult extends BaseResult {
    public CommEnum.SWIPECARDTYPE swipeCardType;
}
