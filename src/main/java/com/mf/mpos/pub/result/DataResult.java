/*
 * Result holding a byte payload with its length, plus label, number, expiry, signature and name.
 */
package com.mf.mpos.pub.result;

public class DataResult extends BaseResult {
    public int length;
    public byte[] data;
    public String label;
    public String number;
    public String expiry;
    public byte[] signature;
    public String name;
}
