/*
 * Holds one scan or selection state for publishing; the setter returns this, so an instance can be
 * created and filled in one expression.
 */
package com.selvator.zhaopianhuifu.entity;

public class ImageScan {
    private ImageScanState imageScanState;

    public ImageScanState getImageScanState() {
        return imageScanState;
    }

    public ImageScan setImageScanState(ImageScanState imageScanState) {
        this.imageScanState = imageScanState;
        return this;
    }

    public enum ImageScanState {
        START_SCAN, SCANNING, END_SCAN, CANCEL, CHECK, CHANGE
    }
}
