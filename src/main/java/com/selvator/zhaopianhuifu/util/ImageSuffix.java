/*
 * Image formats recognised from file headers, with UNKNOWN for everything else.
 */
package com.selvator.zhaopianhuifu.util;

public enum ImageSuffix {
    JPEG, PNG, GIF, WEBP, UNKNOWN
}
