/*
 * Serializable wrapper that carries an array of Barcode objects as one value. The array is stored
 * and returned as given.
 */
package es.caldevel.data;

import java.io.Serializable;

public class BarcodeList implements Serializable {

    private static final long serialVersionUID = -8724603202001481479L;

    private Barcode[] barcodes;

    public Barcode[] getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(Barcode[] barcodes) {
        this.barcodes = barcodes;
    }

}
