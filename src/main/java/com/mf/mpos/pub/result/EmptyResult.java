/*
 * Result that adds no fields beyond the inherited communication status.
 */
package com.mf.mpos.pub.result;

public class EmptyResult extends BaseResult{
}
