/*
 * Stand-in for the native org.libjpeg.Image library, which no registry serves: plain Java that
 * finds the JPEG records stored inside a thumbnail or cache file. Only the members that
 * ImageScanDataDao calls.
 */
package org.libjpeg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Image {
    private final List<long[]> records = new ArrayList<>();

    /** Reads the file at path and finds the JPEG records in it. */
    public void read(String path) {
        records.clear();
        byte[] b;
        try {
            b = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return;
        }
        int i = 0;
        while (i + 2 < b.length) {
            if (u(b, i) == 0xFF && u(b, i + 1) == 0xD8 && u(b, i + 2) == 0xFF) {
                int end = end(b, i);
                if (end >= 0) {
                    records.add(new long[]{i, end});
                    i = end + 2;
                    continue;
                }
            }
            i++;
        }
    }

    /** The offset of the FF of the record's FF D9 marker, or -1 when it has none. */
    private static int end(byte[] b, int start) {
        int p = start + 2;
        while (p + 1 < b.length) {
            if (u(b, p) != 0xFF) {
                return -1;
            }
            int marker = u(b, p + 1);
            if (marker == 0xFF) {
                p++;
            } else if (marker == 0xD9) {
                return p;
            } else if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                p += 2;
            } else if (p + 3 >= b.length) {
                return -1;
            } else {
                p += 2 + (u(b, p + 2) << 8 | u(b, p + 3));
                if (marker == 0xDA) {
                    // compressed data runs to the next marker that is no stuffed byte or restart
                    while (p + 1 < b.length && (u(b, p) != 0xFF || u(b, p + 1) == 0
                            || (u(b, p + 1) >= 0xD0 && u(b, p + 1) <= 0xD7))) {
                        p++;
                    }
                }
            }
        }
        return -1;
    }

    private static int u(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    public boolean isImage() {
        return !records.isEmpty();
    }

    public int size() {
        return records.size();
    }

    public long headIndex(int i) {
        return records.get(i)[0];
    }

    public long tailIndex(int i) {
        return records.get(i)[1];
    }

    public void release() {
        records.clear();
    }
}
