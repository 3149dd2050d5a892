// Stand-in for the Baidu search SDK's PoiSearch. Baidu's POI service is not reachable here, so
// every city search is answered, on the main thread as the SDK does, with an empty result whose
// error is RESULT_NOT_FOUND.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener l) {
        listener = l;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        final OnGetPoiSearchResultListener l = listener;
        if (l == null) return false;
        new Handler(Looper.getMainLooper()).post(() -> l.onGetPoiResult(new PoiResult()));
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
