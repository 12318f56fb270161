/*
 * Finds pictures that can be recovered from the device's storage volumes. It publishes them,
 * together with scan progress states, through two LiveData holders that a UI can observe. findFile
 * queues a request, and one long-lived worker thread runs it: the run clears earlier results, then
 * walks every storage root twice, first pulling JPEG segments out of thumbnail or cache files and
 * then collecting ordinary image files. Pool threads add hits to a concurrent queue, and
 * notifyDataChanged copies new hits into the sorted, lock-guarded list that observers receive. The
 * static searchStop flag, read by the filters and workers, ends a walk early, and loadConfig must
 * run before a scan so the size and type filters are current.
 */
package com.selvator.zhaopianhuifu.dao;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import com.selvator.zhaopianhuifu.entity.ImageFileInfo;
import com.selvator.zhaopianhuifu.entity.ImageInfo;
import com.selvator.zhaopianhuifu.entity.ImageScan;
import com.selvator.zhaopianhuifu.entity.ImageScan.ImageScanState;
import com.selvator.zhaopianhuifu.ui.ImageRecoverApplication;
import com.selvator.zhaopianhuifu.util.FileUtil;
import com.selvator.zhaopianhuifu.util.ImageSuffix;
import com.selvator.zhaopianhuifu.util.ImageType;
import com.selvator.zhaopianhuifu.util.ImageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.libjpeg.Image;

/**
 * There is one process-wide instance, created by getInstance; its constructor starts the queue
 * worker, so creating the instance already starts a thread.
 */
public class ImageScanDataDao {
    private static final String TAG = "ImageScanDataDao";
    private static ImageScanDataDao imageScanDataDao;
    /**
     * It is static, so every nested filter shares it, including the static MyDirectoryFileFilter.
     * stopLoad sets it to true, and so does the teardown of a running pool; each new walk resets
     * it to false.
     */
    static AtomicBoolean searchStop = new AtomicBoolean(false);
    /**
     * Every post sends the same list object, imageInfoDataArray, so observers also see selection
     * changes made in place.
     */
    private MutableLiveData<List<ImageInfo>> imageInfoData = new MutableLiveData<>();
    private MutableLiveData<ImageScan> imageScanData = new MutableLiveData<>();
    /**
     * Raw hits, kept in insertion order and appended by pool threads at the same time; searchIndex
     * counts how many of them are already copied into imageInfoDataArray.
     */
    private ConcurrentLinkedQueue<ImageInfo> imagesTemp = new ConcurrentLinkedQueue<>();
    /**
     * Pending search requests; once a run ends, only the newest one is kept (see startFind).
     */
    private LinkedBlockingQueue<Runnable> findQueues = new LinkedBlockingQueue<>();
    private final ImageRecoverApplication application;
    /**
     * Minimum picture size in bytes; it is 30 KB until loadConfig reads the stored value.
     */
    private AtomicLong filterSize = new AtomicLong(30 * 1024);
    private AtomicBoolean filterJpg = new AtomicBoolean(true);
    private AtomicBoolean filterPng = new AtomicBoolean(false);
    /**
     * A single thread runs queued searches one after another, so two scans never overlap.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Field initializers run before this body, so imageInfoDataArray already exists when it is
     * published here.
     */
    private ImageScanDataDao(ImageRecoverApplication application) {
        this.application = application;
        this.imageInfoData.setValue(this.imageInfoDataArray);
        this.startFind();
    }

    /**
     * Starts the endless consumer loop; it blocks in take() while idle and ends only if the thread
     * is interrupted.
     */
    private void startFind() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Runnable r = findQueues.take();
                        if (r != null) {
                            Log.i("ScanDao", "find run");
                            r.run();
                        }
                        // only the most recently queued search is kept
                        while (findQueues.size() > 1) {
                            // For example, if three requests arrived during a run, the two oldest
                            // are polled away and the newest runs next.
                            Log.i("ScanDao", "poll run");
                            findQueues.poll();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates the singleton lazily with double-checked locking; the application passed on later
     * calls is ignored.
     */
    public static ImageScanDataDao getInstance(ImageRecoverApplication application) {
        if (imageScanDataDao == null) {
            synchronized (ImageScanDataDao.class) {
                if (imageScanDataDao == null) {
                    imageScanDataDao = new ImageScanDataDao(application);
                }
            }
        }
        return imageScanDataDao;
    }

    public MutableLiveData<List<ImageInfo>> getImageInfoData() {
        return imageInfoData;
    }

    public void setImageInfoData(MutableLiveData<List<ImageInfo>> imageInfoData) {
        this.imageInfoData = imageInfoData;
    }

    /**
     * Guards imageInfoDataArray and searchIndex, which the UI thread, the queue worker and the
     * pool threads all touch.
     */
    private ReentrantLock imageInfoLock = new ReentrantLock();
    private List<ImageInfo> imageInfoDataArray = new ArrayList<>();

    /**
     * Sets one item's selection flag and reposts the list with a CHECK state; a position at or
     * past the end of the list is ignored.
     */
    public void selectImageInfo(boolean select, int position) {
        imageInfoLock.lock();
        try {
            if (imageInfoDataArray.size() > position) {
                ImageInfo imageInfo = imageInfoDataArray.get(position);
                imageInfo.setSelect(select);
                imageInfoData.postValue(imageInfoDataArray);
                imageScanData.postValue(new ImageScan().setImageScanState(ImageScanState.CHECK));
            }
        } finally {
            imageInfoLock.unlock();
        }
    }

    /**
     * Starts a new scan: it refreshes the filters first so the queued search sees them, announces
     * START_SCAN, then queues the search, which runs later on the worker thread.
     */
    public void loadImageInfos() {
        loadConfig();
        imageScanData.postValue(new ImageScan().setImageScanState(ImageScanState.START_SCAN));
        findFile();
    }

    public MutableLiveData<ImageScan> getImageScanData() {
        return imageScanData;
    }

    /**
     * Number of imagesTemp entries already merged into imageInfoDataArray; it is reset to 0
     * whenever both are cleared, so the three stay in step.
     */
    AtomicInteger searchIndex = new AtomicInteger();
    private ExecutorService findExecutor = null;

    /**
     * True while a queued search is running; isLoading reads it.
     */
    private AtomicBoolean findFile = new AtomicBoolean(false);

    /**
     * Queues a full search and returns at once; if several calls pile up while one search runs,
     * only the latest is executed.
     */
    public void findFile() {
        try {
            findQueues.put(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "StartRecover......");
                        findFile.set(true);
                        // Raw hits, the merged list and the index are cleared together under the
                        // lock, so notifyDataChanged never sees them out of step.
                        imageInfoLock.lock();
                        try {
                            searchIndex.set(0);
                            imagesTemp.clear();
                            imageInfoDataArray.clear();
                        } finally {
                            imageInfoLock.unlock();
                        }
                        imageInfoData.postValue(imageInfoDataArray);
                        imageScanData.postValue(new ImageScan().setImageScanState(ImageScanState.SCANNING));
                        InputStream ins = null;
                        // Runs the mount command and reads its output to the end of the stream
                        // before parsing it.
                        Process proc = Runtime.getRuntime().exec("mount");
                        ins = proc.getInputStream();
                        Thread.sleep(250);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
                        ArrayList<String> lines = new ArrayList<>();
                        ArrayList<String> mountedDiskNodes = new ArrayList<>();
                        ArrayList<String> mountPaths = new ArrayList<>();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            Log.i(TAG, line);
                            lines.add(line);
                        }
                        reader.close();
                        ins.close();
                        // Parses mount lines of the form "device on path type fstype ...", which
                        // split into at least five tokens. For example, "/dev/block/x on /data
                        // type ext4 (rw)" gives device /dev/block/x and path /data, because
                        // isSupport accepts ext4.
                        for (String l : lines) {
                            String[] arr = l.split("\\s+");
                            if (arr != null && arr.length >= 3) {
                                if (arr.length > 4) {
                                    if (arr[1].equals("on") && arr[3].equals("type")
                                            && isSupport(arr[4])) {
                                        String diskNode = arr[0];
                                        String path = arr[2];
                                        mountedDiskNodes.add(diskNode);
                                        mountPaths.add(path);
                                    }
                                }
                            }
                        }
                        // The walk starts from the paths getStoragePaths returns, and it returns
                        // only after both passes and their thread pools have finished.
                        bianliSupportFileDirs(getStoragePaths(application.getApplicationContext()), imagesTemp);
                        // Posts CANCEL when stopLoad set the flag during the walk, otherwise
                        // END_SCAN.
                        imageScanData.postValue(new ImageScan().setImageScanState(searchStop.get() ? ImageScanState.CANCEL : ImageScanState.END_SCAN));
                        Log.i(TAG, "StopRecover......" + imageInfoDataArray.size());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared even when the mount read or the walk throws, so isLoading does
                        // not stay true.
                        findFile.set(false);
                    }
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every selection flag and reposts the same list with a CHANGE state.
     */
    public void allUnselect() {
        imageInfoLock.lock();
        try {
            for (ImageInfo imageInfo : imageInfoDataArray) {
                imageInfo.setSelect(false);
            }
            imageInfoData.postValue(imageInfoDataArray);
            imageScanData.postValue(new ImageScan().setImageScanState(ImageScanState.CHANGE));
        } finally {
            imageInfoLock.unlock();
        }
    }

    /**
     * Works like allUnselect but sets every flag.
     */
    public void allSelect() {
        imageInfoLock.lock();
        try {
            for (ImageInfo imageInfo : imageInfoDataArray) {
                imageInfo.setSelect(true);
            }
            imageInfoData.postValue(imageInfoDataArray);
            imageScanData.postValue(new ImageScan().setImageScanState(ImageScanState.CHANGE));
        } finally {
            imageInfoLock.unlock();
        }
    }

    public void onDestroy() {
        stopLoad();
    }

    /**
     * Aborts a running walk. Setting searchStop stops the filters from descending and stops
     * notifyDataChanged from merging, and the lists and index are cleared together so they stay
     * consistent for the next scan.
     */
    public void stopLoad() {
        imageInfoLock.lock();
        try {
            imagesTemp.clear();
            searchStop.set(true);
            searchIndex.set(0);
            this.imageInfoDataArray.clear();
            imageInfoData.postValue(imageInfoDataArray);
            imageScanData.postValue(new ImageScan().setImageScanState(ImageScanState.CHANGE));
        } finally {
            imageInfoLock.unlock();
        }
    }

    /**
     * Reads the stored threshold in kilobytes; for example, 50 becomes 51200 bytes. A value of
     * zero or less is replaced by 30 KB, and 30 is written back.
     */
    public void loadConfig() {
        filterSize.set(ImageRecoverApplication.filterLen() * 1024l);
        if (filterSize.get() <= 0) {
            filterSize.set(30 * 1024l);
            ImageRecoverApplication.setFilterLen(30l);
        }
        filterJpg.set(ImageRecoverApplication.filterJpg());
        filterPng.set(ImageRecoverApplication.filterPng());
    }

    public boolean isLoading() {
        return findFile.get();
    }

    public void clearData() {
    }

    /**
     * Walks each storage root in two passes: cache files first with cache set to true, then
     * ordinary image files with cache set to false. In each pass, top-level directories are
     * scanned recursively on a pool of twice the processor count (8 threads on a 4-core device),
     * while top-level files are handled on the calling thread. Each pass waits for its pool to
     * finish and then merges the remaining hits.
     */
    private void bianliSupportFileDirs(List<String> supportFileDirs, ConcurrentLinkedQueue<ImageInfo> imagesTemp) {
        // Any pool left from an earlier walk is stopped first: searchStop makes its filters return
        // false so its tasks end early, and the wait blocks until they do.
        if (this.findExecutor != null) {
            searchStop.set(true);
            findExecutor.shutdownNow();
            try {
                findExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            findExecutor = null;
        }
        // Cleared here so that a new walk runs even after an earlier stopLoad.
        searchStop.set(false);
        this.findExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
        boolean cache = true;
        for (String supportFileDir : supportFileDirs) {
            File supportFileFile = new File(supportFileDir);
            File[] files = supportFileFile.listFiles();
            // listFiles returns null for a root that is missing or unreadable, and such roots are
            // skipped.
            if (files == null || files.length == 0) {
                continue;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    this.findExecutor.execute(new ImageRunnable(file, cache));
                } else if (file.isFile()) {
                    ImageFileInfo imageFileInfo = imageFileInfo(file, cache);
                    if (imageFileInfo.isImage()) {
                        calculateImage(file, imagesTemp, cache, imageFileInfo);
                    }
                }
            }
        }
        // shutdown lets the queued directory tasks run to completion, and awaitTermination blocks
        // until they finish, so the merge below sees every hit from this pass.
        findExecutor.shutdown();
        try {
            findExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        findExecutor = null;
        // Flushes the cache pass's hits before the file pass starts, so observers get them even
        // when the count is not a multiple of 20.
        notifyDataChanged();
        cache = false;
        this.findExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
        for (String supportFileDir : supportFileDirs) {
            File supportFileFile = new File(supportFileDir);
            File[] files = supportFileFile.listFiles();
            if (files == null || files.length == 0) {
                continue;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    this.findExecutor.execute(new ImageRunnable(file, cache));
                } else if (file.isFile()) {
                    ImageFileInfo imageFileInfo = imageFileInfo(file, cache);
                    if (imageFileInfo.isImage()) {
                        calculateImage(file, imagesTemp, cache, imageFileInfo);
                    }
                }
            }
        }
        findExecutor.shutdown();
        try {
            findExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        findExecutor = null;
        notifyDataChanged();
    }

    /**
     * Merges hits not yet published. It snapshots imagesTemp, appends the entries from searchIndex
     * onward to imageInfoDataArray, moves searchIndex to the snapshot size, sorts the whole list
     * by ImageInfo's natural ordering and posts it. For example, with 45 raw hits and searchIndex
     * 40, entries 40 to 44 are appended and searchIndex becomes 45. It does nothing when there are
     * no new hits or a stop was requested.
     */
    private void notifyDataChanged() {
        if ( searchIndex.get() < imagesTemp.size() && !searchStop.get()) {
            imageInfoLock.lock();
            try {
                ArrayList<ImageInfo> infos = new ArrayList<>(imagesTemp.size());
                // ConcurrentLinkedQueue iterates in insertion order, so positions in the snapshot
                // match the count kept in searchIndex.
                infos.addAll(imagesTemp);
                imageInfoDataArray.addAll(infos.subList(searchIndex.get(), infos.size()));
                searchIndex.set(infos.size());
                ArrayList<ImageInfo> imageInfos = new ArrayList<>(imageInfoDataArray);
                // Sorting a copy and then refilling keeps the posted object the same list that
                // observers already hold.
                Collections.sort(imageInfos);
                imageInfoDataArray.clear();
                imageInfoDataArray.addAll(imageInfos);
                imageInfoData.postValue(imageInfoDataArray);
            } finally {
                imageInfoLock.unlock();
            }
        }
    }

    /**
     * Turns one file into zero or more ImageInfo records and adds to imagesTemp those that meet
     * the size filter and have a positive width and height.
     */
    private void calculateImage(File file, ConcurrentLinkedQueue<ImageInfo> imagesTemp, boolean cache, ImageFileInfo imageFileInfo) {
        // Cache mode: the native Image parser finds JPEG segments inside the file by head and tail
        // offsets, and each segment becomes its own IMAGECACHE entry read from the same file.
        if (cache) {
            Image image = new Image();
            image.read(file.getAbsolutePath());
            if (image.isImage()) {
                long recordNumber = image.size();
                RandomAccessFile randomAccessFile = null;
                try {
                    randomAccessFile = new RandomAccessFile(file.getAbsolutePath(), "r");
                    for (int i = 0; i < recordNumber; i++) {
                        ImageInfo imageInfo = new ImageInfo();
                        imageInfo.setImgPath(file.getAbsolutePath());
                        imageInfo.setHeadIndex(image.headIndex(i));
                        imageInfo.setTailIndex(image.tailIndex(i));
                        imageInfo.setImageType(ImageType.IMAGECACHE);
                        // The size runs from the head offset to two bytes past the tail offset;
                        // for example, head 100 and tail 40098 give 40000 bytes.
                        imageInfo.setImgSize(imageInfo.getTailIndex() - imageInfo.getHeadIndex() + 2);
                        if (imageInfo.getImgSize() >= filterSize.get()) {
                            imageInfo.setImgSizeStr(FileUtil.GetFileSize(imageInfo.getImgSize()));
                            imageInfo.setImageSuffix(ImageSuffix.JPEG);
                            try {
                                // Each segment is read into memory so its dimensions can be
                                // decoded from the bytes alone; a failed read is logged, and the
                                // dimension check below still decides whether the entry is kept.
                                byte[] bytes = new byte[(int) imageInfo.getImgSize()];
                                randomAccessFile.seek(imageInfo.getHeadIndex());
                                randomAccessFile.readFully(bytes, 0, bytes.length);
                                int[] ints = ImageUtil.getImageWidthHeight(bytes);
                                imageInfo.setImgWidth(ints[0]);
                                imageInfo.setImgHeight(ints[1]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (imageInfo.getImgWidth() > 0 && imageInfo.getImgHeight() > 0) {
                                imagesTemp.add(imageInfo);
                                // Every 20th hit triggers a merge, so results appear while the
                                // walk is still running.
                                if (imagesTemp.size() % 20 == 0) {
                                    notifyDataChanged();
                                }
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (randomAccessFile != null) {
                        try {
                            randomAccessFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
            // Released whether or not the file was parsed as an image.
            image.release();
        } else {
            // File mode: the whole file is one entry, kept only when its length reaches the
            // threshold and its dimensions decode as positive.
            if (file.length() >= filterSize.get()) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setImgPath(file.getAbsolutePath());
                imageInfo.setImageType(ImageType.IMAGE);
                imageInfo.setImgSize(file.length());
                imageInfo.setImgSizeStr(FileUtil.GetFileSize(file.length()));
                imageInfo.setImageSuffix(imageFileInfo.getImageSuffix());
                int[] ints = ImageUtil.getImageWidthHeight(imageInfo.getImgPath());
                imageInfo.setImgWidth(ints[0]);
                imageInfo.setImgHeight(ints[1]);
                if (imageInfo.getImgWidth() > 0 && imageInfo.getImgHeight() > 0) {
                    imagesTemp.add(imageInfo);
                    if (imagesTemp.size() % 20 == 0) {
                        notifyDataChanged();
                    }
                }
            }
        }
    }

    /**
     * Classifies a file for the current pass. A path containing the SDImageRecover marker is never
     * an image. In cache mode, only paths containing thumb or imgcache that image() does not
     * already accept count, as JPEG containers, and only when JPEG is enabled. In file mode the
     * extension decides, GIF and WebP are always rejected, and other extensions fall back to the
     * suffix ImageUtil.imageSuffix reports for the path.
     */
    private ImageFileInfo imageFileInfo(File file, boolean cache) {
        ImageFileInfo imageFileInfo = new ImageFileInfo();
        boolean image = false;
        String absolutePath = file.getAbsolutePath();
        String lowerCase = absolutePath.toLowerCase();
        if (lowerCase.contains("SDImageRecover".toLowerCase())) {
            imageFileInfo.setImageSuffix(ImageSuffix.UNKNOWN);
            imageFileInfo.setImage(false);

        } else {
            if (cache) {
                if (lowerCase.contains("thumb") || lowerCase.contains("imgcache")) {
                    // Files that already pass as ordinary JPEG or PNG are left for the file pass,
                    // so one file is not counted in both passes.
                    if (!image(file)) {
                        imageFileInfo.setImageSuffix(ImageSuffix.JPEG);
                        image = filterJpg.get();
                    }
                }
            } else {
                if (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg")) {
                    imageFileInfo.setImageSuffix(ImageSuffix.JPEG);
                    image = filterJpg.get();
                } else if (lowerCase.endsWith(".png")) {
                    imageFileInfo.setImageSuffix(ImageSuffix.PNG);
                    image = filterPng.get();
                } else if (lowerCase.endsWith(".gif")) {
                    imageFileInfo.setImageSuffix(ImageSuffix.GIF);
                    image = false;
                } else if (lowerCase.endsWith(".webp")) {
                    imageFileInfo.setImageSuffix(ImageSuffix.WEBP);
                    image = false;
                } else {
                    ImageSuffix imageSuffix = ImageUtil.imageSuffix(absolutePath);
                    image = filterJpg.get() && (imageSuffix == ImageSuffix.JPEG);
                    if (!image) {
                        image = filterPng.get() && (imageSuffix == ImageSuffix.PNG);
                    }
                    imageFileInfo.setImageSuffix(imageSuffix);
                }
            }
            imageFileInfo.setImage(image);
        }
        return imageFileInfo;
    }

    /**
     * True when the file is a JPEG or PNG whose type is enabled, judged first by its extension and
     * otherwise by the suffix ImageUtil reports. For example, photo.png with only JPEG enabled
     * falls through to the ImageUtil check.
     */
    private boolean image(File file) {
        String absolutePath = file.getAbsolutePath();
        String lowerCase = absolutePath.toLowerCase();
        boolean image = false;
        if (filterJpg.get() && (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg"))) {
            image = true;
        }
        if (filterPng.get()) {
            if (!image &&  lowerCase.endsWith(".png")) {
                image = true;
            }
        }
        if (!image){
            ImageSuffix imageSuffix = ImageUtil.imageSuffix(absolutePath);
            if (filterJpg.get() && (imageSuffix == ImageSuffix.JPEG)) {
                image = true;
            }
            if (filterPng.get() && imageSuffix == ImageSuffix.PNG) {
                image = true;
            }
        }
        return image;
    }

    /**
     * File filter for the file pass, used by ImageRunnable with FileUtils.listFiles; once
     * searchStop is set, it returns false for everything.
     */
    class ImageFilter implements IOFileFilter {

        @Override
        public boolean accept(File file) {
            return !searchStop.get() && file.isFile() && file.length() > filterSize.get() && image(file);
        }

        @Override
        public boolean accept(File dir, String name) {
            String lowerCase = dir.getAbsolutePath().toLowerCase();
            // Rejects directories whose path contains either of the two excluded substrings, or
            // everything once searchStop is set.
            return !searchStop.get() && !lowerCase.contains("SDImageRecover".toLowerCase()) && !lowerCase.contains("tencent".toLowerCase());
        }
    }

    /**
     * File filter for the cache pass; it applies the same thumb or imgcache test as imageFileInfo,
     * so only candidate containers are returned.
     */
    class CacheFilter implements IOFileFilter {
        @Override
        public boolean accept(File file) {
            boolean result = false;
            if (file.isFile()) {
                String lowerCase = file.getAbsolutePath().toLowerCase();
                if (lowerCase.contains("thumb") || lowerCase.contains("imgcache")) {
                    result = !image(file) && !searchStop.get();
                }
            }
            return result;
        }

        @Override
        public boolean accept(File dir, String name) {
            String lowerCase = dir.getAbsolutePath().toLowerCase();
            return !searchStop.get() && !lowerCase.contains("SDImageRecover".toLowerCase()) && !lowerCase.contains("tencent".toLowerCase());
        }
    }


    /**
     * Directory filter for FileUtils.listFiles: recursion continues only into directories and
     * stops descending once searchStop is set. Reading searchStop works from this static class
     * because the flag is static.
     */
    private static final class MyDirectoryFileFilter extends AbstractFileFilter implements Serializable {
        private static final long serialVersionUID = -991394813941491234L;
        public static final IOFileFilter DIRECTORY = new MyDirectoryFileFilter();
        public static final IOFileFilter INSTANCE = MyDirectoryFileFilter.DIRECTORY;

        protected MyDirectoryFileFilter() {
        }

        @Override
        public boolean accept(File file) {
            return !searchStop.get() && file.isDirectory();
        }
    }

    /**
     * One recursive search under a top-level directory, run on the walk's pool with the pass's
     * cache flag.
     */
    private class ImageRunnable implements Runnable {
        private final File file;
        private final boolean cache;


        private ImageRunnable(File file, boolean cache) {
            this.file = file;
            this.cache = cache;
        }

        @Override
        public void run() {
            IOFileFilter cacheFilter = new CacheFilter();
            ImageFilter imageFilter = new ImageFilter();
            // Collects matching files below the directory with the pass's filter; the whole tree
            // is listed before any file is examined.
            Collection<File> findfiles = FileUtils.listFiles(file, cache ? cacheFilter : imageFilter, MyDirectoryFileFilter.INSTANCE);
            Iterator<File> iterator = findfiles.iterator();
            while (iterator.hasNext()) {
                File findfile = iterator.next();
                // imageFileInfo is applied again to add the excluded-path check and to supply the
                // suffix that calculateImage needs.
                ImageFileInfo imageFileInfo = imageFileInfo(findfile, cache);
                if (imageFileInfo.isImage()) {
                    calculateImage(findfile, imagesTemp, cache, imageFileInfo);
                }
            }
            // Merges this directory's hits once its whole tree is done.
            notifyDataChanged();
        }
    }



    /**
     * Substring match on the lower-cased filesystem type, so vfat matches fat and ext4 matches
     * ext.
     */
    private boolean isSupport(String fsType) {
        fsType = fsType.toLowerCase(Locale.ROOT);
        return fsType.contains("fat") || fsType.contains("ext") || fsType.contains("ntfs") || fsType.contains("btrfs") ||
                fsType.contains("yaffs") || fsType.contains("fuseblk") || fsType.contains("usbfs") || fsType.contains("iso9660") ||
                fsType.contains("f2fs") || fsType.contains("hfs");
    }

    /**
     * 获取所有的存储路径，包括u盘
     */
    public static ArrayList<String> getStoragePaths(Context ctx) {
        ArrayList<String> pathList = new ArrayList<>();
        // getVolumePaths is looked up by reflection on the StorageManager instance; any failure is
        // logged and leaves the list empty.
        StorageManager sm = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
        Class sm_volumeClass = sm.getClass();
        // now the paths
        Method method_getPaths;
        try {
            method_getPaths = sm_volumeClass.getMethod("getVolumePaths");
            String[] paths = (String[])method_getPaths.invoke(sm);
            if (paths != null && paths.length > 0) {
                pathList.addAll(Arrays.asList(paths));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to the primary external storage directory when reflection gave no paths.
        if (pathList.size() == 0 && Environment.getExternalStorageDirectory() != null) {
            pathList.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return pathList;
    }

}
