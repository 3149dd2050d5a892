package evrelin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.evrelin.main.activity.GroupLocationActivity;
import com.evrelin.main.activity.MainActivity;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.evrelin.main.listener.GpsChangeListener;
import com.evrelin.main.location.MyLocation;
import com.evrelin.main.support.gps.GpsLocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import pttserver.PttServer;

/** Location: GPS reports, track files, the GPS-enabled check and the group map, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private PttServer server;
    private Path data;

    /** A server whose data differ from the shared data file only in the given settings. */
    private PttServer serverWith(String... settings) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/pttserver-data.txt")), StandardCharsets.UTF_8);
        for (String s : settings) {
            text = text.replaceAll("(?m)^" + s.substring(0, s.indexOf('=')) + "=.*$", s);
        }
        data = Files.createTempFile("location-data", ".txt");
        Files.write(data, text.getBytes(StandardCharsets.UTF_8));
        AppRun.server();
        server = new PttServer(data.toString());
        server.setHeartbeatPeriod(1000);
        server.start();
        AppRun.pointAt(server.getTcpPort(), server.getHttpPort());
        return server;
    }

    @After
    public void tearDown() {
        AppRun.logout();
        if (server != null) server.stop();
    }

    /** A device fix from the GPS provider (WGS-84). */
    private static void fix(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(lm).simulateLocation(l);
    }

    private static List<String> uploadedGpsLines(PttServer s) throws Exception {
        List<String> lines = new java.util.ArrayList<>();
        for (Map<String, Object> u : s.getUploads()) {
            if (((Number) u.get("Cmd")).intValue() == 0x64) {
                lines.addAll(Files.readAllLines(new File(s.getUploadDir(), (String) u.get("Path")).toPath()));
            }
        }
        return lines;
    }

    @Test
    public void fixReachesListenersOnceAndServerRecordsIt() throws Exception {
        serverWith("GPS_CoordType=2", "GPS_ReportInterval=1");
        AppRun.loginToMain("1001", "123456");
        List<MyLocation> heard = new CopyOnWriteArrayList<>();
        GpsChangeListener listener = heard::add;
        GpsLocationManager.getInstance().addOnGpsChangedListener(listener);
        try {
            fix(30.66, 104.06);
            PttServer.User me = server.getUser("1001");
            assertTrue(AppRun.waitUntil(() -> me.getPosition()[0] == 30.66, 5000));
            assertEquals(104.06, me.getPosition()[1], 0);
            assertTrue(me.getGpsTime().matches("\\d{14}"));
            AppRun.waitUntil(() -> false, 500);
            assertEquals(1, heard.size());
        } finally {
            GpsLocationManager.getInstance().removeOnGpsChangedListener(listener);
        }
    }

    @Test
    public void trackFileGoesUpAtTheInterval() throws Exception {
        serverWith("GPS_CoordType=2", "GPS_ReportInterval=1");
        AppRun.loginToMain("1001", "123456");
        fix(30.61, 104.01);
        assertTrue(AppRun.waitUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return !uploadedGpsLinesQuiet().isEmpty();
        }, 10000));
        String line = uploadedGpsLines(server).get(0);
        assertTrue(line, line.contains("\"account\":\"1001\"") && line.contains("\"lat\":30.61") && line.contains("\"lng\":104.01"));
        // a file that went up is deleted: later ticks send nothing more
        AppRun.waitUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return false;
        }, 3000);
        assertEquals(1, uploadedGpsLines(server).size());
    }

    @Test
    public void disabledGpsBringsDialogToSettings() throws Exception {
        serverWith("GPS_CoordType=2");
        MainActivity main = AppRun.loginToMain("1001", "123456");
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowAlertDialog.reset();
        fireAlarm(main, "AlarmBroadcastCheckGPSEnableAction");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS被禁用，请开启!", Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", Shadows.shadowOf(main).getNextStartedActivity().getAction());
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Fires the scheduled alarm whose broadcast has the action, as the alarm clock would. */
    private static void fireAlarm(Context context, String action) {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (action.equals(Shadows.shadowOf(a.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(a);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    /** Taps the main screen's function button of that title, paging through the button grid. */
    private static void tapMainButton(MainActivity main, String title) {
        ViewPager pager = main.findViewById(R.id.mainbtnviewpager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
            for (View v = find(pager, title); v != null; v = (View) v.getParent()) {
                if (v.findViewById(R.id.imageButtonaction) != null) {
                    v.findViewById(R.id.imageButtonaction).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no button " + title);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View f = find(((ViewGroup) view).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A position report of another user's client: the 67-byte UDP GPS packet (little-endian, WGS-84). */
    private void report(String account, double lat, double lng) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(67).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0).put((byte) 2).put(Arrays.copyOf(account.getBytes("GB2312"), 20));
        b.putDouble(lng).putDouble(lat).put((byte) 61).putFloat(0).putFloat(0);
        b.put(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).getBytes(StandardCharsets.US_ASCII)).putFloat(10);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(b.array(), 67, InetAddress.getLoopbackAddress(), server.getUdpPort()));
        }
    }

    private static List<Marker> markers(GroupLocationActivity map) {
        MapView view = map.findViewById(R.id.baidumapview);
        return view.getMap().getMarkersInBounds(new LatLngBounds.Builder().include(new LatLng(-90, -180)).include(new LatLng(90, 180)).build());
    }

    @Test
    public void groupMapShowsMembersFromTheirReports() throws Exception {
        serverWith("UseBaiduMap=1", "GPS_CoordType=2", "GPS_ReportInterval=1");
        MainActivity main = AppRun.loginToMain("1001", "123456");
        try (PeerClient peer = new PeerClient(server.getTcpPort(), "1002", "123456")) {
            report("1002", 30.70, 104.10);
            assertTrue(AppRun.waitUntil(() -> server.getUser("1001").hasUdpAddress(), 5000));
            tapMainButton(main, "群组定位");
            ActivityController<GroupLocationActivity> c = Robolectric.buildActivity(GroupLocationActivity.class,
                    Shadows.shadowOf(main).getNextStartedActivity()).setup();
            GroupLocationActivity map = c.get();
            assertTrue(AppRun.waitUntil(() -> markers(map).size() == 1, 5000));
            Marker m = markers(map).get(0);
            assertEquals(30.70, m.getPosition().latitude, 0);
            assertTrue(AppRun.texts(m.getIcon().getView()).contains("李四"));
            fix(30.66, 104.06);
            MapView view = map.findViewById(R.id.baidumapview);
            assertTrue(AppRun.waitUntil(() -> view.getMap().getLocationData() != null, 5000));
            assertEquals(30.66, view.getMap().getLocationData().latitude, 0.01);
            report("1002", 30.71, 104.11);
            assertTrue(AppRun.waitUntil(() -> m.getPosition().latitude == 30.71, 5000));
            assertEquals(1, markers(map).size());
            map.onBackPressed();
            c.pause().stop().destroy();
            assertTrue(AppRun.waitUntil(() -> !server.getUser("1001").subscribesGps(1), 5000));
        }
    }

    private List<String> uploadedGpsLinesQuiet() {
        try {
            return uploadedGpsLines(server);
        } catch (Exception e) {
            return java.util.Collections.emptyList();
        }
    }
}
