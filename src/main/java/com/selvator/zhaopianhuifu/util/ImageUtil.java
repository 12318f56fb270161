/*
 * Inspects images without fully decoding them. The first twelve bytes of a file give its format,
 * and BitmapFactory in bounds-only mode gives the pixel size of a file or a byte array.
 */
package com.selvator.zhaopianhuifu.util;

import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ImageUtil {
    /**
     * 按文件头判断图片类型，不看文件名
     */
    public static ImageSuffix imageSuffix(String path) {
        byte[] head = new byte[12];
        int len = 0;
        try (InputStream in = new FileInputStream(path)) {
            int n;
            // Loops because read may return fewer bytes than asked for; it stops at 12 bytes or at
            // end of file, so a short file leaves the rest of head as zeros.
            while (len < head.length && (n = in.read(head, len, head.length - len)) > 0) {
                len += n;
            }
        } catch (IOException e) {
            // A file that is missing or cannot be read gives UNKNOWN instead of throwing.
            return ImageSuffix.UNKNOWN;
        }
        // Checked on the raw bytes; in a file shorter than three bytes the zero padding can never
        // match FF D8 FF.
        if ((head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8 && (head[2] & 0xff) == 0xFF) {
            return ImageSuffix.JPEG;
        }
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets; text is
        // only len long, so startsWith fails on short files instead of matching the padding.
        String text = new String(head, 0, len, StandardCharsets.ISO_8859_1);
        if ((head[0] & 0xff) == 0x89 && text.startsWith("PNG", 1)) {
            return ImageSuffix.PNG;
        }
        if (text.startsWith("GIF8")) {
            return ImageSuffix.GIF;
        }
        // WebP needs RIFF at offset 0 and WEBP at offset 8; the four bytes between them are
        // skipped.
        if (text.startsWith("RIFF") && text.startsWith("WEBP", 8)) {
            return ImageSuffix.WEBP;
        }
        return ImageSuffix.UNKNOWN;
    }

    /**
     * 只读图片边界，返回 {宽, 高}
     */
    public static int[] getImageWidthHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel data
        // is decoded.
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    public static int[] getImageWidthHeight(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return new int[]{options.outWidth, options.outHeight};
    }
}
