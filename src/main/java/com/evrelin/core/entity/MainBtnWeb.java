package com.evrelin.core.entity;

import com.evrelin.util.JSONConvert;

/**
 * A main-screen web button from the server: its sort key, title, page and icon.
 */
public class MainBtnWeb extends JSONConvert {
    private int mSort;
    private String mName = "";
    private String mWebUri = "";
    private String mImageUri = "";

    public MainBtnWeb() {
    }

    public MainBtnWeb(String json) {
        FromJson(json);
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int value) {
        mSort = value;
    }

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    public String getWebUri() {
        return mWebUri;
    }

    public void setWebUri(String value) {
        mWebUri = value;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public void setImageUri(String value) {
        mImageUri = value;
    }

}
