package com.evrelin.main.support.device2;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.evrelin.main.support.media.rtc.config.RecordConfig;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 清理缓存文件
 */
public class CacheCleaner {
    private ExecutorService executor;
    private static CacheCleaner instance;
    private static long maxCacheSize;

    static{
        long totalVolumn = getTotalStorageBytes();
        if(totalVolumn >= 5L * 1024L * 1024L * 1024L){
            maxCacheSize = 1024L * 1024L * 1024L;
        }else{
            maxCacheSize = 30L * 1024L * 1024L * 10L;
        }
    }

    public static synchronized CacheCleaner getInstance() {
        if (instance == null) {
            instance = new CacheCleaner();
        }
        return instance;
    }

    private CacheCleaner() {
        // One worker thread runs clearCache jobs one at a time, in submission order, off the
        // caller's thread.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns at once; deletion happens later on the executor. Each listed directory is removed
     * along with its contents.
     */
    public void clearCache(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File appDir = new File(RecordConfig.appDir);
                if(appDir.exists()){
                    deleteRecursively(appDir);
                }
                File saveBaseDir = new File(Util.getMyFileSaveBasePath());
                if(saveBaseDir.exists()){
                    deleteRecursively(saveBaseDir);
                }
                // On T32 devices the shared DCIM, Documents, Downloads and Pictures folders are
                // also wiped, including files other apps placed there.
                if(DeviceChecks.isT32Device()){
                    // dcimDir and bluetoothDir may be null, and new File(null) throws, so both are
                    // checked first.
                    if(RecordConfig.dcimDir != null) {
                        File dcimDir = new File(RecordConfig.dcimDir);
                        if (dcimDir.exists()) {
                            deleteRecursively(dcimDir);
                        }
                    }
                    if(RecordConfig.bluetoothDir != null) {
                        File bluetoothDir = new File(RecordConfig.bluetoothDir);
                        if (bluetoothDir.exists()) {
                            deleteRecursively(bluetoothDir);
                        }
                    }
                    File publicDcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if(publicDcimDir != null && publicDcimDir.exists()){
                        deleteRecursively(publicDcimDir);
                    }
                    File publicDocumentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    if(publicDocumentsDir != null && publicDocumentsDir.exists()){
                        deleteRecursively(publicDocumentsDir);
                    }
                    File publicDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if(publicDownloadsDir != null && publicDownloadsDir.exists()){
                        deleteRecursively(publicDownloadsDir);
                    }
                    File publicPicturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if(publicPicturesDir != null && publicPicturesDir.exists()){
                        deleteRecursively(publicPicturesDir);
                    }
                }
            }
        });
    }

    private static void deleteRecursively(final File file){
        if(file == null || !file.exists()){
            return ;
        }
        File[] fileArr = file.listFiles();
        // 目录无法读取时 listFiles() 返回 null
        if(fileArr != null){
            for(File f:fileArr){
                if(f.isFile()){
                    boolean deleteRet = f.delete();
                    Log.i("TEST","f.delete() " + deleteRet + " " + f.getName());
                }else if(f.isDirectory()){
                    deleteRecursively(f);
                }
            }
        }
        // The directory goes last because delete fails on a non-empty directory; if any child
        // could not be deleted, it stays. Failures are not reported.
        file.delete();
    }

    private static long getTotalStorageBytes(){
        long result = 0;
        try{
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                File sdFile = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(sdFile.getPath());
                long blockSize = statFs.getBlockSizeLong();
                long blockCount = statFs.getBlockCountLong();
                // Total bytes are blockCount * blockSize. Any exception is logged and the result
                // stays 0.
                result = blockCount * blockSize;
            }
        }catch(Exception e){
            LogHelper.write("Cleaner",e.toString());
        }
        return result;
    }

}
