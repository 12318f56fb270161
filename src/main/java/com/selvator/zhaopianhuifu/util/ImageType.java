/*
 * Tells whole image files apart from JPEG records inside cache files.
 */
package com.selvator.zhaopianhuifu.util;

public enum ImageType {
    //普通图片文件
    IMAGE,
    //缓存文件中的JPEG记录
    IMAGECACHE
}
