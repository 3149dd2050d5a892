// Stand-in for the Baidu location SDK's BDAbstractLocationListener: receives the fixes that the
// stand-in LocationClient takes from android.location.LocationManager. No diagnostics are sent.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);

    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }
}
