package com.evrelin.main.support.device2;

import java.io.File;
import java.util.Comparator;

/**
 * 用于文件列表排序，按修改日期从新到旧排列
 */
public class FileModifiedComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
            return compareModified((File) o1, (File) o2);
    }

    /**
     * Newest first: a later lastModified sorts before an earlier one. Null or non-existent files
     * compare as equal.
     */
    public int compareModified(File fSource, File fDest) {
        if ((fSource == null) || (fDest == null)) {
            return 0;
        }
        if (!fSource.exists() || !fDest.exists()) {
            return 0;
        }
        // Only the sign of the long difference is used, so no int cast can overflow.
        long lRet = fSource.lastModified() - fDest.lastModified();
        if (lRet > 0) {
            return -1;
        }
        if (lRet == 0) {
            return 0;
        }
        return 1;
    }
}
