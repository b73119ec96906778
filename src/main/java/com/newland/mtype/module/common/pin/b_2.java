package com.newland.mtype.module.common.pin;

/**
 * 工作密钥索引: where the device keeps a working key.
 */
public class b_2 {

    private final int index;

    public b_2(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
