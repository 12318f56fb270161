/*
 * Describes one image a scan found: either a whole file or a JPEG record inside a larger file,
 * located by head and tail offsets. It also carries the byte size, a display text for that size,
 * the detected format, the pixel dimensions and a selection flag. Every field is plain mutable
 * state set through setters, so nothing keeps imgSizeStr in step with imgSize or the offsets in
 * step with the type. Instances sort by imgSize, largest first.
 */
package com.selvator.zhaopianhuifu.entity;

import com.selvator.zhaopianhuifu.util.ImageSuffix;
import com.selvator.zhaopianhuifu.util.ImageType;

public class ImageInfo implements Comparable<ImageInfo> {
    private String imgPath;
    /**
     * Offset where the image starts in the file at imgPath; the test expects 0 for whole files.
     */
    private long headIndex;
    /**
     * For cache records this is the offset of the FF of the closing FF D9 marker, so a record's
     * length is tailIndex - headIndex + 2. For example, a record at 777 of length L ends at 777 +
     * L - 2.
     */
    private long tailIndex;
    private ImageType imageType;
    private long imgSize;
    private String imgSizeStr;
    private ImageSuffix imageSuffix;
    private int imgWidth;
    private int imgHeight;
    private boolean select;

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public long getHeadIndex() {
        return headIndex;
    }

    public void setHeadIndex(long headIndex) {
        this.headIndex = headIndex;
    }

    public long getTailIndex() {
        return tailIndex;
    }

    public void setTailIndex(long tailIndex) {
        this.tailIndex = tailIndex;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public void setImageType(ImageType imageType) {
        this.imageType = imageType;
    }

    public long getImgSize() {
        return imgSize;
    }

    public void setImgSize(long imgSize) {
        this.imgSize = imgSize;
    }

    public String getImgSizeStr() {
        return imgSizeStr;
    }

    public void setImgSizeStr(String imgSizeStr) {
        this.imgSizeStr = imgSizeStr;
    }

    public ImageSuffix getImageSuffix() {
        return imageSuffix;
    }

    public void setImageSuffix(ImageSuffix imageSuffix) {
        this.imageSuffix = imageSuffix;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * 按大小排序，大的在前
     */
    @Override
    public int compareTo(ImageInfo o) {
        // The arguments are swapped so that larger sizes sort first: sizes 5 and 9 give compare(9,
        // 5) = 1, which puts the 9 ahead. Long.compare cannot overflow the way subtracting the
        // sizes could.
        return Long.compare(o.imgSize, imgSize);
    }
}
