/*
 * Computes the great-circle distance in meters between two points, each given as a Pair of
 * latitude and longitude in degrees.
 */
package com.evrelin.main.support.geo;

import android.util.Pair;

public class GeoDistance {

    // 两点间的球面距离（米）：先求单位球上的弦长，再换算为大圆距离
    public static float distanceMeters(Pair<Double, Double> myPosition, Pair<Double, Double> friendPosition) {
        // A null point yields 0, the same result as two identical points.
        if (myPosition == null || friendPosition == null)
            return 0;
        try {
            // The factor is pi/180, which converts degrees to radians.
            double myLong = myPosition.second * 0.01745329251994329;
            double myLat = myPosition.first * 0.01745329251994329;
            double friendLong = friendPosition.second * 0.01745329251994329;
            double friendLat = friendPosition.first * 0.01745329251994329;

            // Unit-sphere Cartesian coordinates; for example, latitude 0 and longitude 0 give (1,
            // 0, 0).
            double[] points1 = {
                    Math.cos(myLong) * Math.cos(myLat),
                    Math.cos(myLat) * Math.sin(myLong),
                    Math.sin(myLat)
            };

            double[] points2 = {
                    Math.cos(friendLong) * Math.cos(friendLat),
                    Math.cos(friendLat) * Math.sin(friendLong),
                    Math.sin(friendLat)
            };
            double d = Math.sqrt(
                    (points1[0] - points2[0]) * (points1[0] - points2[0]) +
                    (points1[1] - points2[1]) * (points1[1] - points2[1]) +
                    (points1[2] - points2[2]) * (points1[2] - points2[2])
            );
            // Half the chord is the sine of half the central angle, so asin gives half the angle,
            // and the factor of twice the Earth radius turns it into meters. Two equator points 1
            // degree apart give chord 0.017453, r 0.0087265, and about 111,195 m.
            double r = Math.asin(d / 2);
            return (float)(r * 1.27420015798544E07);
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

}
