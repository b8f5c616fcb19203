/*
 * Keeps a shared one-element vector that lists only the QR code barcode format. The vector is
 * filled once, when the class loads.
 */
package com.htc.dnatransfer.barcode2;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;
import java.util.regex.Pattern;

final class DecodeFormatManager {
    /**
     * A compiled comma pattern. Nothing in this class uses it.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    static final Vector<BarcodeFormat> QR_CODE_FORMATS;

    static {
        QR_CODE_FORMATS = new Vector<BarcodeFormat>(1);
        QR_CODE_FORMATS.add(BarcodeFormat.QR_CODE);
    }
}
