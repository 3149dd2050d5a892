package com.evrelin.main.support.device2;

import android.content.Context;
import android.os.storage.StorageManager;

import com.evrelin.main.support.AppContextHolder;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 存储工具类
 */
public class StorageUtil {

    /**
     * 判断外部存储是否存在
     */
    public static boolean hasExternalStorage() {
        // Any volume reported as removable counts, so true does not mean the card is mounted or
        // writable.
        return getVolumePath(true) != null;
    }

    /**
     * Only write permission on the first removable volume's path is checked; false when no
     * removable volume is found.
     */
    public static boolean isExternalWritable() {
        String volumePath = getVolumePath(true);
        if(volumePath != null){
            return new File(volumePath).canWrite();
        }
        return false;
    }
    /**
     * 动态地获取外部存储空间
     * @param is_removale true 外部存储卡 false 内部存储
     */
    public static String getVolumePath(boolean is_removale) {
        String path = null;

        StorageManager mStorageManager = (StorageManager) AppContextHolder.getInstance().getAppContext().
                getSystemService(Context.STORAGE_SERVICE);
        try {
            // Reflection failures are printed and fall through to null, the same result as finding
            // no match.
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(mStorageManager);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                // The first volume whose removable flag matches wins, in the order getVolumeList
                // returns them; path is overwritten on each pass but only returned on a match.
                if (is_removale == removable) {
                    return path;
                }
            }


        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }


        // storage not found
        return null;
    }

}
