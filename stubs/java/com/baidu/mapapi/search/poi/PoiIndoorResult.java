// Stand-in for the Baidu search SDK's PoiIndoorResult, named only by the result listener; the stand-in
// PoiSearch never produces one.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
