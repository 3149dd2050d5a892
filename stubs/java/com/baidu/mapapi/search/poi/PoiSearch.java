// Stand-in for the Baidu search SDK's PoiSearch. Baidu's POI cloud is not reachable here, so the
// stand-in holds its own catalogue of points (filled through addPoi, stand-in only) and answers a
// city search as the service does, on the main thread: the points of that city whose name or
// address holds the keyword (NO_ERROR); else the other cities that have such points
// (AMBIGUOUS_KEYWORD); else RESULT_NOT_FOUND.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PoiSearch {
    private static final List<PoiInfo> catalogue = new ArrayList<>();
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    /** Stand-in only: adds a point (with its city) to the catalogue the searches answer from. */
    public static synchronized void addPoi(PoiInfo poi) {
        catalogue.add(poi);
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener l) {
        listener = l;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        final OnGetPoiSearchResultListener l = listener;
        if (l == null) return false;
        final PoiResult result = search(option.city, option.keyword);
        new Handler(Looper.getMainLooper()).post(() -> l.onGetPoiResult(result));
        return true;
    }

    private static synchronized PoiResult search(String city, String keyword) {
        PoiResult r = new PoiResult();
        Set<String> others = new LinkedHashSet<>();
        for (PoiInfo p : catalogue) {
            if (keyword == null || !(contains(p.name, keyword) || contains(p.address, keyword))) continue;
            if (p.city != null && p.city.equals(city)) r.getAllPoi().add(p);
            else others.add(p.city);
        }
        if (!r.getAllPoi().isEmpty()) {
            r.error = SearchResult.ERRORNO.NO_ERROR;
        } else if (!others.isEmpty()) {
            r.error = SearchResult.ERRORNO.AMBIGUOUS_KEYWORD;
            for (String c : others) {
                CityInfo ci = new CityInfo();
                ci.city = c;
                r.getSuggestCityList().add(ci);
            }
        }
        return r;
    }

    private static boolean contains(String s, String keyword) {
        return s != null && s.contains(keyword);
    }

    public void destroy() {
        listener = null;
    }
}
