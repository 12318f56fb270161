/*
 * Pairs a detected image format with a flag saying whether the file counts as an image; the two
 * are set separately and never checked against each other.
 */
package com.selvator.zhaopianhuifu.entity;

import com.selvator.zhaopianhuifu.util.ImageSuffix;

public class ImageFileInfo {
    private ImageSuffix imageSuffix;
    private boolean image;

    public ImageSuffix getImageSuffix() {
        return imageSuffix;
    }

    public void setImageSuffix(ImageSuffix imageSuffix) {
        this.imageSuffix = imageSuffix;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }
}
