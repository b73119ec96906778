/*
 * BaseCommand subclass with no members, returned by TimedModule.execute.
 */
package com.newland.mtype.module.common.base;

public class DeviceError extends BaseCommand {

}
