/*
 * Marker interface for the parameter given to CommonModule.getAmountListener.
 */
package com.newland.mtype.module.common.base;

public interface CommandParam {

}
