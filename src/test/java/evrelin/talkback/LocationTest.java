package evrelin.talkback;

import static evrelin.talkback.AppRun.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.PoiChildrenInfo;
import com.baidu.mapapi.search.core.PoiDetailInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.evrelin.core.PTTRunTime;
import com.evrelin.main.activity.GroupLocationActivity;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.main.activity.WebViewActivity;
import com.evrelin.main.entity.WeatherInfo;
import com.evrelin.main.listener.GpsChangeListener;
import com.evrelin.main.location.MyLocation;
import com.evrelin.main.support.gps.GpsLocationManager;
import com.evrelin.main.util.AppDataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import pttserver.PttServer;

/** Location: GPS reports, track files, the GPS-enabled check and the group map, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private PttServer server;
    private final List<Activity> opened = new ArrayList<>();
    private Path data;

    /** A server whose data differ from the shared data file only in the given settings. */
    private PttServer serverWith(String... settings) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/pttserver-data.txt")), StandardCharsets.UTF_8);
        for (String s : settings) {
            text = text.replaceAll("(?m)^" + s.substring(0, s.indexOf('=')) + "=.*$", s);
        }
        data = Files.createTempFile("location-data", ".txt");
        data.toFile().deleteOnExit();
        Files.write(data, text.getBytes(StandardCharsets.UTF_8));
        AppRun.server();
        server = new PttServer(data.toString());
        server.setHeartbeatPeriod(1000);
        server.start();
        AppRun.pointAt(server.getTcpPort(), server.getHttpPort());
        return server;
    }

    /** Logs in from the start and keeps the main screen to close at the end, as the user leaving it would. */
    private MainActivity login() throws Exception {
        MainActivity main = AppRun.loginToMain("1001", "123456");
        opened.add(main);
        return main;
    }

    /** Taps 群组定位 on the main screen and brings up the map screen it opens. */
    private GroupLocationActivity openMap(MainActivity main) {
        tapMainButton(main, "群组定位");
        GroupLocationActivity map = AppRun.next(main, GroupLocationActivity.class);
        opened.add(0, map);
        return map;
    }

    @After
    public void tearDown() {
        for (Activity a : opened) {
            if (!a.isDestroyed()) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        }
        opened.clear();
        AppRun.logout();
        if (server != null) server.stop();
        server = null;
    }

    /** A device fix from the GPS provider (WGS-84). */
    private static List<String> uploadedGpsLines(PttServer s) throws Exception {
        List<String> lines = new ArrayList<>();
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
        login();
        List<MyLocation> heard = new CopyOnWriteArrayList<>();
        GpsChangeListener listener = heard::add;
        GpsLocationManager.getInstance().addOnGpsChangedListener(listener);
        // with the weather shown, the main screen's weather listener takes itself off on this fix
        AppDataStore.setWeatherInfos(Arrays.asList(new WeatherInfo()));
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

    /** A network fix soon after a GPS fix is dropped: the server keeps the GPS position. */
    @Test
    public void networkFixSoonAfterGpsFixIsDropped() throws Exception {
        serverWith("GPS_CoordType=1", "GPS_ReportInterval=1");
        MainActivity main = login();
        fix(30.66, 104.06);
        PttServer.User me = server.getUser("1001");
        assertTrue(AppRun.waitUntil(() -> me.getPosition()[0] != 0, 5000));
        double lat = me.getPosition()[0];
        later(1);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(30.70);
        l.setLongitude(104.10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        AppRun.waitUntil(() -> false, 1500);
        assertEquals(lat, me.getPosition()[0], 0);
    }

    @Test
    public void trackFileGoesUpAtTheInterval() throws Exception {
        serverWith("GPS_CoordType=2", "GPS_ReportInterval=1");
        login();
        fix(30.61, 104.01);
        assertTrue(AppRun.waitUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return linesWith("30.61") == 1;
        }, 10000));
        String line = uploadedGpsLines(server).stream().filter(l -> l.contains("30.61")).findFirst().get();
        assertTrue(line, line.contains("\"account\":\"1001\"") && line.contains("\"lat\":30.61") && line.contains("\"lng\":104.01"));
        // a file that went up is deleted: later ticks send nothing more
        later(6);
        assertEquals(1, linesWith("30.61"));
    }

    @Test
    public void disabledGpsBringsDialogToSettings() throws Exception {
        serverWith("GPS_CoordType=2");
        MainActivity main = login();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        ShadowAlertDialog.reset();
        fireAlarm(main, "AlarmBroadcastCheckGPSEnableAction");
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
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
        MainActivity main = login();
        try (PeerClient peer = new PeerClient(server.getTcpPort(), "1002", "123456")) {
            report("1002", 30.70, 104.10);
            assertTrue(AppRun.waitUntil(() -> server.getUser("1001").hasUdpAddress(), 5000));
            GroupLocationActivity map = openMap(main);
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
            assertTrue(map.isFinishing());
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(map);
            assertTrue(AppRun.waitUntil(() -> !server.getUser("1001").subscribesGps(1), 5000));
        }
    }

    @Test
    public void reportingOffInSettingsSendsNothingUntilOn() throws Exception {
        serverWith("MainBtnGPSReportSet=0", "GPS_CoordType=2", "GPS_ReportInterval=1");
        login();
        fix(30.65, 104.05);
        AppRun.waitUntil(() -> false, 1500);
        assertEquals("", server.getUser("1001").getGpsTime());
        tearDown();
        serverWith("GPS_CoordType=2", "GPS_ReportInterval=1");
        login();
        fix(30.67, 104.07);
        assertTrue(AppRun.waitUntil(() -> server.getUser("1001").getPosition()[0] == 30.67, 5000));
        assertTrue(AppRun.waitUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return linesWith("30.67") == 1;
        }, 10000));
    }

    @Test
    public void offlineFixIsKeptAndGoesUpOnReconnect() throws Exception {
        serverWith("GPS_CoordType=2");
        login();
        server.stop();
        assertTrue(AppRun.waitUntil(() -> !PTTRunTime.getInstance().isTCPConnected(), 10000));
        List<MyLocation> heard = new CopyOnWriteArrayList<>();
        GpsChangeListener listener = heard::add;
        GpsLocationManager.getInstance().addOnGpsChangedListener(listener);
        fix(30.62, 104.02);
        assertTrue(AppRun.waitUntil(() -> !heard.isEmpty(), 10000));
        GpsLocationManager.getInstance().removeOnGpsChangedListener(listener);
        AppRun.waitUntil(() -> false, 1000);
        server = new PttServer(data.toString(), server.getTcpPort(), server.getHttpPort(), server.getUdpPort(), server.getUploadPort());
        server.setHeartbeatPeriod(1000);
        server.start();
        assertTrue(AppRun.waitUntil(() -> linesWith("30.62") == 1, 20000));
        assertEquals("", server.getUser("1001").getGpsTime());
    }

    @Test
    public void reportIntervalSetsRequestAndUploadPeriod() throws Exception {
        serverWith("GPS_CoordType=2", "GPS_ReportInterval=2");
        MainActivity main = login();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(2000, Shadows.shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        fix(30.63, 104.03);
        assertTrue(AppRun.waitUntil(() -> server.getUser("1001").getPosition()[0] == 30.63, 10000));
        for (int s = 0; s < 11 && linesWith("30.63") == 0; s++) {
            later(1);
        }
        assertEquals(1, linesWith("30.63"));
        fix(30.64, 104.04);
        assertTrue(AppRun.waitUntil(() -> server.getUser("1001").getPosition()[0] == 30.64, 10000));
        later(9);
        assertEquals(0, linesWith("30.64"));
        later(1);
        assertTrue(AppRun.waitUntil(() -> linesWith("30.64") == 1, 3000));
    }

    /** Lets that many seconds of the device clock pass, and the app's work they bring. */
    private static void later(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            AppRun.waitUntil(() -> false, 500);
        }
    }

    @Test
    public void coordTypeChoosesProviderAndConversion() throws Exception {
        double lat = 30.6, lng = 104.0;
        double[] gcj = GpsLocationManager.wgs84ToGcj02(lat, lng);
        double z = Math.sqrt(gcj[1] * gcj[1] + gcj[0] * gcj[0]) + 0.00002 * Math.sin(gcj[0] * Math.PI * 3000.0 / 180.0);
        double theta = Math.atan2(gcj[0], gcj[1]) + 0.000003 * Math.cos(gcj[1] * Math.PI * 3000.0 / 180.0);
        double[] bd = {z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
        double[][] sent = {bd, {lat, lng}, gcj, gcj};
        for (int type = 1; type <= 4; type++) {
            serverWith("GPS_CoordType=" + type, "GPS_ReportInterval=1");
            login();
            fix(lat, lng);
            PttServer.User me = server.getUser("1001");
            assertTrue("type " + type, AppRun.waitUntil(() -> me.getPosition()[0] != 0, 5000));
            assertEquals(sent[type - 1][0], me.getPosition()[0], 1e-9);
            assertEquals(sent[type - 1][1], me.getPosition()[1], 1e-9);
            MyLocation converted = GpsLocationManager.getInstance().getConvertedLocation();
            assertEquals(gcj[0], converted.getLatitude(), 2e-5);
            assertEquals(gcj[1], converted.getLongitude(), 2e-5);
            tearDown();
        }
    }

    @Test
    public void poiSearchListsCityResultsWithChildren() throws Exception {
        PoiInfo square = poi("成都市", "天府广场", "人民南路一段", 30.657, 104.066);
        PoiChildrenInfo gate = new PoiChildrenInfo();
        gate.setShowName("地铁站A口");
        gate.setLocation(new LatLng(30.658, 104.067));
        square.poiDetailInfo = new PoiDetailInfo();
        square.poiDetailInfo.setPoiChildrenInfoList(Arrays.asList(gate));
        PoiSearch.addPoi(square);
        PoiSearch.addPoi(poi("成都市", "天府软件园", "天府大道", 30.54, 104.07));
        PoiSearch.addPoi(poi("北京市", "王府井", "东城区", 39.91, 116.41));
        serverWith("UseBaiduMap=1");
        MainActivity main = login();
        GroupLocationActivity map = openMap(main);
        EditText keyword = map.findViewById(R.id.editTextSearch);
        keyword.setText("天府");
        map.findViewById(R.id.btnSearch).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = map.findViewById(R.id.poi_list);
        assertEquals(View.VISIBLE, map.findViewById(R.id.poi_detail).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(AppRun.texts(row).startsWith("天府广场\n人民南路一段\n"));
        GridView children = row.findViewById(R.id.childer_poi_gridview);
        View child = children.getAdapter().getView(0, null, children);
        assertEquals("地铁站A口", AppRun.texts(child).trim());
        child.findViewById(R.id.children_poi_name).performClick();
        MapView view = map.findViewById(R.id.baidumapview);
        assertEquals(30.658, view.getMap().getMapStatus().target.latitude, 0);
        assertEquals(1, markers(map).size());

        keyword.setText("王府井");
        map.findViewById(R.id.btnSearch).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(latestViewToast().contains("在北京市,找到结果"));
        keyword.setText("无此地");
        map.findViewById(R.id.btnSearch).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(latestViewToast().contains("未找到结果"));
        assertEquals(View.GONE, map.findViewById(R.id.poi_detail).getVisibility());
    }

    /** The texts of the latest toast with a view: the video engine's plain login toast may come after it. */
    private static String latestViewToast() {
        java.util.List<android.widget.Toast> shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).getView() != null) {
                return AppRun.texts(shown.get(i).getView());
            }
        }
        return "";
    }

    private static PoiInfo poi(String city, String name, String address, double lat, double lng) {
        PoiInfo p = new PoiInfo();
        p.city = city;
        p.name = name;
        p.address = address;
        p.location = new LatLng(lat, lng);
        return p;
    }

    @Test
    public void subscriptionBringsOnlyOtherMembersAndAlarmRenewsIt() throws Exception {
        serverWith("UseBaiduMap=1", "GPS_CoordType=2", "GPS_ReportInterval=1");
        MainActivity main = login();
        report("1009", 30.80, 104.20);
        report("1001", 30.66, 104.06);
        report("1002", 30.70, 104.10);
        assertTrue(AppRun.waitUntil(() -> server.getUser("1001").hasUdpAddress(), 5000));
        GroupLocationActivity map = openMap(main);
        assertTrue(AppRun.waitUntil(() -> markers(map).size() == 1, 5000));
        AppRun.waitUntil(() -> false, 500);
        assertEquals(1, markers(map).size());
        assertEquals(30.70, markers(map).get(0).getPosition().latitude, 0);

        ((EditText) map.findViewById(R.id.editTextSearch)).setText("无此地");
        map.findViewById(R.id.btnSearch).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, markers(map).size());
        fireAlarm(map, "evrelin.talkback.BroadcastGetGPSReceiver");
        assertTrue(AppRun.waitUntil(() -> markers(map).size() == 1, 5000));
    }

    @Test
    public void groupMapButtonOpensWebMapWithoutBaiduMap() throws Exception {
        serverWith("UseBaiduMap=0");
        MainActivity main = login();
        tapMainButton(main, "群组定位");
        WebViewActivity web = AppRun.next(main, WebViewActivity.class);
        WebView view = web.findViewById(R.id.webView_grouplocation);
        assertEquals("http://127.0.0.1:" + server.getHttpPort() + "/map/ditu.aspx?groupid=1", Shadows.shadowOf(view).getLastLoadedUrl());
    }

    /** The uploaded track-file lines that hold the text (0 while the server cannot be read). */
    private int linesWith(String text) {
        try {
            return (int) uploadedGpsLines(server).stream().filter(l -> l.contains(text)).count();
        } catch (Exception e) {
            return 0;
        }
    }
}
