/*
 * Common base for every result object, holding the communication status in result.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class BaseResult {
    public CommEnum.COMMRET result;
}
