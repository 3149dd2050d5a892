// Stand-in for the Baidu map SDK's Polyline, named only by the click-listener interface; the code
// never adds one.
package com.baidu.mapapi.map;

public final class Polyline extends Overlay {
}
