/*
 * Gathers what the chip card flow returns: account number, expiry, card sequence number, track 2
 * ciphertext with its valid length, PIN block, a random value, field 55 data and an optionl value
 * of type UEnum.UPBOCResultOption. Callers fill it through setters and read it back through
 * getters; nothing is derived, checked or copied.
 */
package com.pax.haike.d121.mis;

import com.pax.ucswiper.mis.UEnum;

public class StartPBOCResult {

    private String pan; // 主账号
    private String expiry; // 有效期
    private String cardSeq; // 卡序列号
    /**
     * Stored apart from track2Cipher, so it does not follow that array's size; it reads 0 until
     * set.
     */
    private int track2length; // 二磁道数据有效长度
    private byte[] track2Cipher; // 二磁道的密文
    private byte[] pinBlock; // PIN块
    private byte[] random; // 随机数
    private byte[] iccData; // 55域数据
    /**
     * Holds a UEnum.UPBOCResultOption from another package; it stays null until setOptionl runs.
     */
    private UEnum.UPBOCResultOption optionl;

    public String getCardSeq() {
        return cardSeq;
    }

    public String getExpiry() {
        return expiry;
    }

    public byte[] getIccData() {
        return iccData;
    }

    public UEnum.UPBOCResultOption getOptionl() {
        return optionl;
    }

    public String getPan() {
        return pan;
    }

    public byte[] getPinBlock() {
        return pinBlock;
    }

    public byte[] getRandom() {
        return random;
    }

    public byte[] getTrack2Cipher() {
        return track2Cipher;
    }

    public int getTrack2length() {
        return track2length;
    }

    /**
     * 
     * @param cardSeq
     *            卡序列号
     */
    public void setCardSeq(String cardSeq) {
        this.cardSeq = cardSeq;
    }

    /**
     * 
     * @param expiry
     *            有效期
     */
    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    /**
     * 
     * @param iccData
     *            55域数据
     */
    public void setIccData(byte[] iccData) {
        // The stored iccData is the caller's array itself, so later changes to it show through
        // getIccData.
        this.iccData = iccData;
    }

    public void setOptionl(UEnum.UPBOCResultOption optionl) {
        this.optionl = optionl;
    }

    /**
     * 
     * @param pan
     *            主账号
     */
    public void setPan(String pan) {
        this.pan = pan;
    }

    /**
     * 
     * @param pinBlock
     *            PIN块
     */
    public void setPinBlock(byte[] pinBlock) {
        // Keeps the caller's array, not a copy, so changes the caller makes afterwards show up
        // through getPinBlock.
        this.pinBlock = pinBlock;
    }

    /**
     * 
     * @param random
     *            随机数
     */
    public void setRandom(byte[] random) {
        this.random = random;
    }

    /**
     * 
     * @param track2Cipher
     *            二磁道的密文
     */
    public void setTrack2Cipher(byte[] track2Cipher) {
        this.track2Cipher = track2Cipher;
    }

    /**
     * 
     * @param track2length
     *            二磁道数据有效长度
     */
    public void setTrack2length(int track2length) {
        this.track2length = track2length;
    }

}
