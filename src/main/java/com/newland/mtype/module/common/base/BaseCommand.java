/*
 * Abstract base type with no members; DeviceError extends it.
 */
package com.newland.mtype.module.common.base;

public abstract class BaseCommand {

}
