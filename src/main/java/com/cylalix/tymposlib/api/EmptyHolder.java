/*
 * Declares a package-private class with no fields or methods.
 */
package com.cylalix.tymposlib.api;

class EmptyHolder {
}
