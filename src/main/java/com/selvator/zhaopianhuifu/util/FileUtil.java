/*
 * Turns a byte count into display text with 1024-based units and two decimals.
 */
package com.selvator.zhaopianhuifu.util;

import java.util.Locale;

public class FileUtil {
    /**
     * 文件大小转为显示用的文字，如 512B、50.00KB、1.50MB
     */
    public static String GetFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.2fKB", size / 1024d);
        } else if (size < 1024 * 1024 * 1024) {
            // For example, 1572864 bytes is 1.5 × 1024 × 1024, which gives 1.50MB; Locale.ROOT
            // keeps a dot as the decimal separator.
            return String.format(Locale.ROOT, "%.2fMB", size / (1024d * 1024));
        }
        return String.format(Locale.ROOT, "%.2fGB", size / (1024d * 1024 * 1024));
    }
}
