// Stand-in for the Baidu map SDK's MapPoi (a clicked base-map POI). The stand-in map has no base
// map, so none is ever clicked.
package com.baidu.mapapi.map;

public class MapPoi {
}
