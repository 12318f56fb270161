/*
 * Runs a single scan of a real folder and prints every state and every found entry without
 * asserting anything. The storage folder and the optional minimum size are both set before the dao
 * is obtained, and the observers are added before the scan starts so no state is missed.
 * Afterwards, the main looper is pumped so that posted values reach the observers.
 */
package com.selvator.zhaopianhuifu;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.selvator.zhaopianhuifu.dao.ImageScanDataDao;
import com.selvator.zhaopianhuifu.entity.ImageInfo;
import com.selvator.zhaopianhuifu.entity.ImageScan;
import com.selvator.zhaopianhuifu.ui.ImageRecoverApplication;
import com.selvator.zhaopianhuifu.util.ImageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * An example, no test: the app's start under Robolectric, which stands in for the phone. It makes
 * the folder -Dscan.dir the phone's storage, scans it as the app's screen does and prints what it
 * found. -Dscan.kb=N stores N as the minimum size first.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    @Test
    public void scan() throws InterruptedException {
        // A relative scan.dir is resolved against the working directory; without the property, the
        // working directory itself is scanned.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("scan.dir", ".")).toAbsolutePath());
        ImageRecoverApplication app = (ImageRecoverApplication) RuntimeEnvironment.getApplication();
        if (System.getProperty("scan.kb") != null) {
            // The value is in KB; a non-numeric value makes Long.parseLong throw and ends the run.
            ImageRecoverApplication.setFilterLen(Long.parseLong(System.getProperty("scan.kb")));
        }
        ImageScanDataDao dao = ImageScanDataDao.getInstance(app);
        List<ImageScan.ImageScanState> states = new ArrayList<>();
        List<ImageInfo> found = new ArrayList<>();
        dao.getImageScanData().observeForever(scan -> states.add(scan.getImageScanState()));
        // Replaces the copy on every update, so found always holds the latest published list.
        dao.getImageInfoData().observeForever(list -> {
            found.clear();
            found.addAll(list);
        });
        dao.loadImageInfos();
        // Up to 6000 rounds of 10 ms, about a minute. Unlike the test, it stops at END_SCAN
        // without waiting for loading to finish, and if the limit runs out it prints whatever has
        // arrived.
        for (int i = 0; i < 6000 && !states.contains(ImageScan.ImageScanState.END_SCAN); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("states: " + states);
        for (ImageInfo info : found) {
            // Head and tail offsets are printed only for records inside cache files.
            System.out.println(info.getImgPath() + "  " + info.getImageType() + " " + info.getImageSuffix()
                    + " " + info.getImgSizeStr() + " " + info.getImgWidth() + "x" + info.getImgHeight()
                    + (info.getImageType() == ImageType.IMAGECACHE
                    ? " head " + info.getHeadIndex() + " tail " + info.getTailIndex() : ""));
        }
    }
}
