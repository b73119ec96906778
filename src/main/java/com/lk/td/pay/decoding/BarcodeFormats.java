/*
 * Three fixed, read-only groups of ZXing formats (1D, QR, other 2D) that a decoder can be told to
 * try. They are unmodifiable, so a caller that wants to merge groups must first copy them into a
 * new collection.
 */
package com.lk.td.pay.decoding;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * 扫描时默认识别的码制：一维码、二维码和其他二维码制
 */
final class BarcodeFormats {

    static final Collection<BarcodeFormat> ONE_D_FORMATS = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));

    static final Collection<BarcodeFormat> QR_FORMATS = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.QR_CODE));

    static final Collection<BarcodeFormat> OTHER_FORMATS = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC));

    /**
     * No instances are made; only the static sets are used.
     */
    private BarcodeFormats() {
    }
}
