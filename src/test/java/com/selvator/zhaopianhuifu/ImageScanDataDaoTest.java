/*
 * Drives ImageScanDataDao under Robolectric, with a temporary folder serving as external storage.
 * The tests write generated JPEG and PNG files, plus a cache file with JPEG records embedded among
 * padding. Each test starts a scan and pumps the main looper until END_SCAN has arrived and
 * loading has stopped. It then checks the published list, the sequence of states, the settings
 * filters, and the select and unselect calls, including the lock that makes bulk changes wait.
 */
package com.selvator.zhaopianhuifu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.Observer;
import android.preference.PreferenceManager;

import com.selvator.zhaopianhuifu.dao.ImageScanDataDao;
import com.selvator.zhaopianhuifu.entity.ImageInfo;
import com.selvator.zhaopianhuifu.entity.ImageScan;
import com.selvator.zhaopianhuifu.entity.ImageScan.ImageScanState;
import com.selvator.zhaopianhuifu.ui.ImageRecoverApplication;
import com.selvator.zhaopianhuifu.util.FileUtil;
import com.selvator.zhaopianhuifu.util.ImageSuffix;
import com.selvator.zhaopianhuifu.util.ImageType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageScanDataDaoTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private ImageScanDataDao dao;

    @Before
    public void setUp() {
        // Points external storage at this test's fresh folder, so each scan sees only the files
        // the test writes.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        dao = ImageScanDataDao.getInstance((ImageRecoverApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void scanListsImagesAndCacheRecords() throws Exception {
        byte[] photo = write("DCIM/Camera/photo.jpg", image(320, 240, "jpg"));
        byte[] noExtension = write("Download/picture", image(200, 300, "jpg"));
        // The count of four below requires both small.jpg and the file under SDImageRecover to be
        // left out.
        write("DCIM/Camera/small.jpg", image(40, 30, "jpg"));
        write("SDImageRecover/recovered.jpg", image(320, 240, "jpg"));
        byte[] record1 = image(256, 256, "jpg"), record2 = image(300, 200, "jpg");
        ByteArrayOutputStream cache = new ByteArrayOutputStream();
        // The zero padding is 777 bytes before the first record, 100 between the records and 50
        // after them, so the expected head offsets are 777 and 777 + record1.length + 100.
        cache.write(new byte[777]);
        cache.write(record1);
        cache.write(new byte[100]);
        cache.write(record2);
        cache.write(new byte[50]);
        write("DCIM/.thumbnails/imgcache.0", cache.toByteArray());

        List<ImageScanState> states = scan();
        assertEquals(ImageScanState.END_SCAN, states.get(states.size() - 1));
        // Every state before the last must be START_SCAN or SCANNING; neither their order nor
        // their count is checked.
        assertTrue(List.of(ImageScanState.START_SCAN, ImageScanState.SCANNING).containsAll(states.subList(0, states.size() - 1)));
        assertFalse(dao.isLoading());
        List<ImageInfo> found = dao.getImageInfoData().getValue();
        // The four are photo.jpg, picture and the two records in imgcache.0.
        assertEquals(4, found.size());
        // The list must be sorted by size, largest first, which matches ImageInfo.compareTo.
        for (int i = 1; i < found.size(); i++) {
            assertTrue(found.get(i - 1).getImgSize() >= found.get(i).getImgSize());
        }
        // Whole files are looked up with head offset 0.
        ImageInfo info = find(found, "photo.jpg", 0);
        assertEquals(ImageType.IMAGE, info.getImageType());
        assertEquals(photo.length, info.getImgSize());
        assertEquals(FileUtil.GetFileSize(photo.length), info.getImgSizeStr());
        assertEquals(320, info.getImgWidth());
        assertEquals(240, info.getImgHeight());
        // The file picture has no extension, so JPEG must come from its header.
        info = find(found, "picture", 0);
        assertEquals(ImageSuffix.JPEG, info.getImageSuffix());
        assertEquals(noExtension.length, info.getImgSize());
        info = find(found, "imgcache.0", 777);
        assertEquals(ImageType.IMAGECACHE, info.getImageType());
        // The tail lands on the FF of the closing FF D9, two bytes before the record ends.
        assertEquals(777 + record1.length - 2, info.getTailIndex());
        assertEquals(record1.length, info.getImgSize());
        assertEquals(256, info.getImgWidth());
        info = find(found, "imgcache.0", 777 + record1.length + 100);
        assertEquals(record2.length, info.getImgSize());
        assertEquals(200, info.getImgHeight());
    }

    @Test
    public void settingsFilterTypesAndSize() throws Exception {
        // With the default settings, only JPEG files of at least 30 KB are expected.
        write("photo.jpg", image(320, 240, "jpg"));
        write("DCIM/graphic.png", image(200, 200, "png"));
        scan();
        assertEquals(List.of("photo.jpg"), names());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("filterPng", true).putLong("filterLen", 100).commit();
        scan();
        // At a 100 KB minimum, photo.jpg must drop out, while the PNG, now allowed, stays in.
        assertEquals(List.of("graphic.png"), names());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("filterJpg", false).putLong("filterLen", 0).commit();
        scan();
        assertEquals(List.of("graphic.png"), names());
        // After a minimum of 0 has been stored and a scan has run, the setting is expected to read
        // back as 30.
        assertEquals(30, ImageRecoverApplication.filterLen());
    }

    @Test
    public void selectAllUnselectAndStop() throws Exception {
        write("a.jpg", image(320, 240, "jpg"));
        write("b.jpg", image(300, 200, "jpg"));
        scan();
        List<ImageInfo> found = dao.getImageInfoData().getValue();
        assertEquals(2, found.size());

        // Selecting index 1 must mark only that item and publish CHECK.
        dao.selectImageInfo(true, 1);
        assertEquals(ImageScanState.CHECK, idleState());
        assertFalse(found.get(0).isSelect());
        assertTrue(found.get(1).isSelect());

        dao.allSelect();
        assertEquals(ImageScanState.CHANGE, idleState());
        // Index 2 is past the end of the two-item list; the test expects no change to the
        // selection and the state to stay CHANGE.
        dao.selectImageInfo(false, 2);
        assertEquals(ImageScanState.CHANGE, idleState());
        assertTrue(found.get(0).isSelect() && found.get(1).isSelect());

        dao.allUnselect();
        assertEquals(ImageScanState.CHANGE, idleState());
        assertFalse(found.get(0).isSelect() || found.get(1).isSelect());

        // While a scan holds the list, a bulk change waits for it.
        Field field = ImageScanDataDao.class.getDeclaredField("imageInfoLock");
        field.setAccessible(true);
        // Reads the private lock by reflection, so this breaks if the field is renamed.
        ReentrantLock lock = (ReentrantLock) field.get(dao);
        for (Runnable bulk : List.<Runnable>of(dao::allSelect, dao::allUnselect)) {
            lock.lock();
            Thread tap = new Thread(bulk);
            tap.start();
            // After 300 ms the thread must still be alive, which shows the bulk call is blocked on
            // the lock.
            tap.join(300);
            assertTrue(tap.isAlive());
            // Unlocks, then joins, so each bulk call finishes before the next round takes the lock
            // again.
            lock.unlock();
            tap.join();
        }

        // onDestroy is expected to empty the list and publish CHANGE.
        dao.onDestroy();
        assertEquals(ImageScanState.CHANGE, idleState());
        assertTrue(dao.getImageInfoData().getValue().isEmpty());
    }

    private List<ImageScanState> scan() throws InterruptedException {
        List<ImageScanState> states = new ArrayList<>();
        Observer<ImageScan> observer = scan -> states.add(scan.getImageScanState());
        dao.getImageScanData().observeForever(observer);
        // Cleared after registering, because LiveData hands an observer its current value as soon
        // as it is added, and that value may be left over from an earlier scan.
        states.clear();
        dao.loadImageInfos();
        // Up to 3000 rounds of 10 ms, about 30 s. Idling the main looper delivers the values
        // posted by the scan. The loop ends only once END_SCAN has been seen and isLoading is
        // false, so the list is final.
        for (int i = 0; i < 3000 && (!states.contains(ImageScanState.END_SCAN) || dao.isLoading()); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        dao.getImageScanData().removeObserver(observer);
        return states;
    }

    private ImageScanState idleState() {
        shadowOf(getMainLooper()).idle();
        // Idles first, so a state that was posted but not yet delivered is the one returned.
        return dao.getImageScanData().getValue().getImageScanState();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (ImageInfo info : dao.getImageInfoData().getValue()) {
            names.add(new File(info.getImgPath()).getName());
        }
        return names;
    }

    private static ImageInfo find(List<ImageInfo> found, String name, long head) {
        for (ImageInfo info : found) {
            // Matches on both the path suffix and the head offset, because the two cache records
            // share one path.
            if (info.getImgPath().endsWith(name) && info.getHeadIndex() == head) {
                return info;
            }
        }
        throw new AssertionError(name + " not found");
    }

    private byte[] write(String path, byte[] bytes) throws Exception {
        File file = new File(storage.getRoot(), path);
        // Creates any missing parent folders, such as DCIM/.thumbnails.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** Noise, so that the JPEG comes out over 30 KB. */
    private static byte[] image(int width, int height, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The seed is width × height, so equal dimensions give identical bytes; photo.jpg and
        // recovered.jpg, for example, are byte-for-byte the same.
        Random random = new Random(width * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
