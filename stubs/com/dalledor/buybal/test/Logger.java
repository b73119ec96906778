package com.dalledor.buybal.test;

/**
 * Stand-in for the reader SDK's log of this variant (not in the tree): the same log as
 * com.cylalix.tymposlib.utils.Logger, whose static methods callers reach through this name.
 */
public class Logger extends com.cylalix.tymposlib.utils.Logger {
}
