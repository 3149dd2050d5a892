package evrelin.talkback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evrelin.core.activity.BarcodeScanActivity;
import com.evrelin.main.activity.*;
import com.evrelin.main.util.AppDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import pttserver.PttServer;

/** Field work from the main screen: cases, patrol, machine tools, weather, earthquakes, alarms, lock, web, scan. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FieldTest.ShadowLockNfcA.class, FieldTest.ShadowTagTech.class})
public class FieldTest {
    private PttServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        AppRun.logout();
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the main-screen button with this title, paging through the button grid. */
    private static void tapMain(MainActivity main, String title) {
        ViewPager vp = main.findViewById(R.id.mainbtnviewpager);
        for (int i = 0; i < vp.getAdapter().getCount(); i++) {
            vp.setCurrentItem(i, false);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            View b = find(vp, title);
            if (b != null) {
                ((View) b.getParent()).findViewById(R.id.imageButtonaction).performClick();
                return;
            }
        }
        throw new AssertionError("no main button " + title);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Answers the scanner the activity opened (rc 10016) with this text. */
    private static void scanned(Activity a, String text) {
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(BarcodeScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", text));
    }

    private static void popup(String title) {
        for (int i = 0; i < ShadowPopupMenu.getLatestPopupMenu().getMenu().size(); i++) {
            MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
        }
    }

    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private static void write(String path, byte[] data) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) { out.write(data); }
    }

    private static byte[] jpeg() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static Tag tag(byte[] id) {
        Bundle a = new Bundle();
        a.putShort("sak", (short) 0);
        a.putByteArray("atqa", new byte[]{0x44, 0});
        return Tag.createMockTag(id, new int[]{android.nfc.tech.TagTechnology.NFC_A}, new Bundle[]{a}, 0L);
    }

    private static Intent tagIntent(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private Map<String, Object> last(String kind) {
        List<Map<String, Object>> l = server.getRecords(kind);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void caseReportUploadsPhotoAndVideoThenTheCase() throws Exception {
        MainActivity main = AppRun.loginToMain("1001", "123456");
        tapMain(main, "事件上报");
        CaseReportActivity c = AppRun.next(main, CaseReportActivity.class);
        Spinner type = c.findViewById(R.id.spinner_casetype);
        assertTrue(AppRun.waitUntil(() -> type.getAdapter() != null && type.getAdapter().getCount() == 3, 10000));
        type.setSelection(1);
        c.findViewById(R.id.imageButtonpic).performClick();
        popup("拍照");
        Intent cam = shadowOf(c).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        write(MediaScanner.scanned, jpeg());
        shadowOf(c).receiveResult(cam, Activity.RESULT_OK, new Intent());
        c.findViewById(R.id.imageButtonvideo).performClick();
        popup("拍摄");
        Intent rec = shadowOf(c).getNextStartedActivity();
        assertEquals(1, rec.getIntExtra("WorkType", 0));
        String video = c.getFilesDir() + "/case.mp4";
        write(video, new byte[5000]);
        shadowOf(c).receiveResult(rec, Activity.RESULT_OK, new Intent().putExtra("videofilename", video));
        ((TextView) c.findViewById(R.id.editTextaddress)).setText("一号楼门口");
        ((TextView) c.findViewById(R.id.editTextdes)).setText("门禁损坏");
        int uploads = server.getUploads().size(), cases = server.getReportedCases().size();
        c.findViewById(R.id.imageButtonbasesubbtn).performClick();
        assertTrue(AppRun.waitUntil(() -> server.getReportedCases().size() > cases, 20000));
        Map<String, Object> k = server.getReportedCases().get(cases);
        assertEquals("门禁损坏", k.get("Des"));
        assertEquals("2", String.valueOf(k.get("Type")));
        List<?> medias = (List<?>) k.get("Medias");
        assertEquals(2, medias.size());
        assertEquals(uploads + 2, server.getUploads().size());
        assertEquals(server.getUploads().get(uploads).get("Path"), ((Map<?, ?>) medias.get(0)).get("FileUri"));
        assertTrue(AppRun.waitUntil(() -> dialogText().contains("事件上报成功"), 5000));
    }

    @Test
    public void patrolPlanCheckInByQrStoresAndUploadsTheLog() throws Exception {
        AppRun.loginToMain("1001", "123456");
        AppDataStore.setPatrolPlans(null);
        PatrolPlanActivity p = open(PatrolPlanActivity.class);
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(p.findViewById(R.id.expandableListView_patrolplan)).contains("全天巡检"), 10000));
        assertTrue(AppRun.texts(p.findViewById(R.id.expandableListView_patrolplan)).contains("00:00 -- 23:59   (0/2)"));
        p.findViewById(R.id.imageButtonbasesubbtn).performClick();
        scanned(p, "TAG-0003");
        Intent check = shadowOf(p).peekNextStartedActivity();
        assertEquals("三号机房", check.getStringExtra("PointName"));
        PatrolPointScanMediaActivity m = AppRun.next(p, PatrolPointScanMediaActivity.class);
        m.findViewById(R.id.radioButtonok).performClick();
        m.findViewById(R.id.imageButton_inputtext).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.editTextstepresultinput)).setText("门窗完好");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        int logs = server.getRecords("logs").size();
        m.findViewById(R.id.imageButtonbasesubbtn).performClick();
        assertTrue(m.isFinishing());
        shadowOf(p).receiveResult(check, Activity.RESULT_OK, new Intent());
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(p.findViewById(R.id.expandableListView_patrolplan)).contains("00:00 -- 23:59   (1/2)"), 3000));
        assertTrue(AppRun.waitUntil(() -> server.getRecords("logs").size() > logs && last("media") != null
                && "门窗完好".equals(last("media").get("FileUri")), 15000));
        assertEquals("3", String.valueOf(last("logs").get("PointID")));
        assertEquals("0", String.valueOf(last("logs").get("CheckState")));
    }

    @Test
    public void patrolPointManageSavesANewPointWithTheScannedCode() throws Exception {
        AppRun.loginToMain("1001", "123456");
        PatrolPointManageActivity a = open(PatrolPointManageActivity.class);
        ((TextView) a.findViewById(R.id.editText_name)).setText("六号机房");
        ((TextView) a.findViewById(R.id.editText_pno)).setText("6");
        a.findViewById(R.id.imageButtonbasesubbtn).performClick();
        scanned(a, "TAG-0006");
        assertEquals("TAG-0006", ((TextView) a.findViewById(R.id.editText_nfccode)).getText().toString());
        a.findViewById(R.id.button_save).performClick();
        assertTrue(AppRun.waitUntil(() -> last("points") != null && "TAG-0006".equals(last("points").get("Code")), 10000));
        assertEquals("六号机房", last("points").get("Name"));
        assertEquals(2, last("points").get("Type"));
    }

    @Test
    public void nfcLockUnlocksOnFirstTapAndRecordsTheClosedLockOnTheNext() throws Exception {
        AppRun.loginToMain("1001", "123456");
        AppDataStore.getDictItems().clear();
        org.robolectric.android.controller.ActivityController<OpenLockActivity> ctl = Robolectric.buildActivity(OpenLockActivity.class).setup();
        ShadowLockNfcA.status = 0x01;
        ctl.newIntent(tagIntent(tag(new byte[]{4, 1, 2, 3})));
        assertTrue(AppRun.waitUntil(() -> dialogText().contains("解锁成功"), 10000));
        ShadowLockNfcA.status = 0x04;                     // the user closes the gate
        ctl.newIntent(tagIntent(tag(new byte[]{4, 1, 2, 3})));
        assertTrue(AppRun.waitUntil(() -> "栅闸门还原成功！！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        ctl.get().findViewById(R.id.imageButtonbasesubbtn).performClick();
        OpenLockHistoryActivity h = AppRun.next(ctl.get(), OpenLockHistoryActivity.class);
        ListView list = h.findViewById(R.id.listview_openlockhistory);
        assertEquals(2, list.getAdapter().getCount());
        String rows = AppRun.texts(list.getAdapter().getView(0, null, list)) + AppRun.texts(list.getAdapter().getView(1, null, list));
        assertTrue(rows, rows.indexOf("关锁") >= 0 && rows.indexOf("关锁") < rows.indexOf("开锁"));
    }

    @Test
    public void gsmrMenuShowsItsTwoLevelList() {
        GSMRMenuActivity g = open(GSMRMenuActivity.class);
        ExpandableListView list = (ExpandableListView) find(g.getWindow().getDecorView(), ExpandableListView.class);
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 1);
        list.expandGroup(0);
        assertTrue(list.getExpandableListAdapter().getChildrenCount(0) > 0);
        String child = AppRun.texts(list.getExpandableListAdapter().getChildView(0, 0, false, null, list));
        assertFalse(child.trim().isEmpty());
    }

    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    /** The NTAG I2C of a gate lock on the RF side: session registers and the SRAM mailbox (lock id, status, unlock). */
    @Implements(NfcA.class)
    public static class ShadowLockNfcA extends ShadowTagTech {
        static byte status = 0x04;
        static byte[] reply;

        @Implementation
        protected int getTimeout() { return 300; }

        @Implementation
        protected void setTimeout(int t) { }

        @Implementation
        protected byte[] transceive(byte[] cmd) {
            if (cmd[0] == 0x30) {                                 // session registers: I2C ready, RF data waiting
                byte[] r = new byte[16];
                r[0] = 0x40;
                r[6] = (byte) (reply == null ? 0 : 0x08);
                return r;
            }
            if (cmd[0] == (byte) 0xA6) {                          // SRAM write: a command packet 55 len cmd data sum AA
                com.syrorel.smartlock.nfc.Ntag_I2C_Demo frame = new com.syrorel.smartlock.nfc.Ntag_I2C_Demo(null, null);
                byte[] data = new byte[17];
                System.arraycopy(new byte[]{0x12, 0x34, 0x01, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE}, 0, data, 0, 8);
                data[9] = 7; data[10] = 8; data[11] = 9; data[12] = 10;
                data[13] = status;
                byte[] p = cmd[5] == 0x02 ? frame.makePacket((byte) 0x82, new byte[1]) : frame.makePacket((byte) 0x81, data);  // answer: command | 0x80
                reply = java.util.Arrays.copyOf(p, 64);
                return new byte[]{0x0A};
            }
            byte[] r = reply;                                     // SRAM read
            reply = null;
            return r;
        }
    }

    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class ShadowTagTech {
        boolean connected;

        @Implementation
        protected void connect() { connected = true; }

        @Implementation
        protected boolean isConnected() { return connected; }

        @Implementation
        protected void close() { connected = false; }
    }

    /** The media store's scan call that turns a camera output file into a content Uri. */
    public static class MediaScanner extends android.content.ContentProvider {
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return b;
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void machineToolTaskIsCreatedToolsTakenOutAndEntryCommandIssued() throws Exception {
        AppRun.loginToMain("1001", "123456");
        MachineToolListActivity l = open(MachineToolListActivity.class);
        assertTrue(AppRun.waitUntil(() -> l.findViewById(R.id.btnAdd).isShown(), 10000));
        l.findViewById(R.id.btnAdd).performClick();
        MachineToolNewActivity n = AppRun.next(l, MachineToolNewActivity.class);
        assertEquals(2, ((Spinner) n.findViewById(R.id.spinnerRailDirection)).getAdapter().getCount());
        ((TextView) n.findViewById(R.id.etStartKm)).setText("K10");
        ((TextView) n.findViewById(R.id.etEndKm)).setText("K12");
        ((TextView) n.findViewById(R.id.etContent)).setText("更换轨枕");
        n.findViewById(R.id.btn_addWork).performClick();
        assertTrue(AppRun.waitUntil(() -> last("tasks") != null && "更换轨枕".equals(last("tasks").get("content")), 10000));
        assertEquals("1", last("tasks").get("railway"));
        assertEquals("K10", last("tasks").get("start"));
        assertTrue(AppRun.waitUntil(() -> ((TextView) l.findViewById(R.id.tvContent)).getText().toString().equals("更换轨枕")
                && l.findViewById(R.id.btnOutStore).isClickable(), 10000));
        assertEquals("上行", ((TextView) l.findViewById(R.id.tvRaildirection)).getText().toString());
        assertEquals("调度一队", ((TextView) l.findViewById(R.id.tvWorkDepartment)).getText().toString());
        l.findViewById(R.id.btnOutStore).performClick();
        MachineToolEquipmentActivity e = AppRun.next(l, MachineToolEquipmentActivity.class);
        AppRun.waitUntil(() -> false, 300);
        scanned(e, "EQ-0002");
        assertTrue(AppRun.waitUntil(() -> ((ListView) e.findViewById(R.id.lvEquipment)).getAdapter().getCount() == 1, 3000));
        e.findViewById(R.id.btnFinish).performClick();
        assertTrue(AppRun.waitUntil(() -> Integer.valueOf(1).equals(last("tasks").get("status")), 10000));
        assertEquals("2", last("tasks").get("equipment"));
        assertTrue(AppRun.waitUntil(() -> l.findViewById(R.id.btnInWangCommand).isClickable(), 10000));
        l.findViewById(R.id.btnInWangCommand).performClick();
        TextView in = l.findViewById(R.id.tvInCommand);
        assertTrue(AppRun.waitUntil(() -> in.getText().toString().startsWith("入网命令" + last("tasks").get("id")), 10000));
    }

    @Test
    public void weatherPanelOpensTheFourDaysAndNeedsTheLocatedCity() throws Exception {
        MainActivity main = AppRun.loginToMain("1001", "123456");
        AppDataStore.setWeatherInfos((List<com.evrelin.main.entity.WeatherInfo>) null);
        main.findViewById(R.id.linearlayout_main_weather).performClick();
        WeatherInfoActivity w = AppRun.next(main, WeatherInfoActivity.class);
        // Without a city from the Amap location the refresh reports that no position came.
        assertTrue(AppRun.waitUntil(() -> dialogText().contains("没有获取到位置信息"), 10000));
        w.finish();
        // With the city Amap names ("北京市"), GetCityWeatherInfo gives the four days.
        AppDataStore.setWeatherInfos(com.evrelin.main.util.MainServiceClient.getCityWeather("北京市"));
        main.findViewById(R.id.linearlayout_main_weather).performClick();
        WeatherInfoActivity w2 = AppRun.next(main, WeatherInfoActivity.class);
        String days = AppRun.texts(w2.getWindow().getDecorView());
        assertTrue(days, days.contains("北京") && days.contains("小雨") && days.contains("10 ~ 21℃") && days.contains("PM2.5：35"));
        main.getWeatherHelper().refreshWeather();
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(main.findViewById(R.id.linearlayout_main_weather)).contains("18℃"), 5000));
    }

    @Test
    public void earthquakePanelAndListShowTheSyncedQuakes() throws Exception {
        MainActivity main = AppRun.loginToMain("1001", "123456");
        TextView panel = main.findViewById(R.id.textView_earthquake_info);
        assertTrue(AppRun.waitUntil(() -> panel.getText().toString().contains("新疆阿克苏 5.2级"), 10000));
        EarthQuakeListActivity q = open(EarthQuakeListActivity.class);
        ListView list = q.findViewById(R.id.listView_earthquake);
        assertEquals(1, list.getAdapter().getCount());              // the last 7 days only
        q.findViewById(R.id.imageButtonbasesubbtn).performClick();
        assertTrue(AppRun.waitUntil(() -> false, 1500) || list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());              // a refresh asks only for newer ones
        assertTrue(AppRun.texts(list.getAdapter().getView(0, null, list)).contains("新疆阿克苏"));
    }

    /** Raises an alarm at the platform as the dispatch console does (ReportWarnPacket). */
    private static void raise(int type, String desc, String message) throws Exception {
        String json = "{\"Type\":" + type + ",\"TypeDesc\":\"" + desc + "\",\"Messsage\":\"" + message
                + "\",\"FireTime\":\"2026-01-02 03:04:05\",\"UserName\":\"李四\",\"UserPhone\":\"13800001002\"}";
        com.evrelin.util.WebServiceRunTime.DoWebserviceMethod("http://www.vendor.example/IWebService/", com.evrelin.core.AppConfig.getPttServiceUrl(),
                "ReportWarnPacket", new String[]{"warnjson", "departid", "pid"}, new Object[]{json, "1", "2"});
    }

    @Test
    public void pushedAlarmsFlagTheMainScreenAndListWithDetail() throws Exception {
        MainActivity main = AppRun.loginToMain("1001", "123456");
        raise(1, "越界告警", "李四离开电子围栏");
        raise(2, "紧急求助", "李四请求支援");
        View flag = ((View) find(main.findViewById(R.id.mainbtnviewpager), "告警信息").getParent()).findViewById(R.id.imageViewflag);
        assertTrue(AppRun.waitUntil(() -> flag.getVisibility() == View.VISIBLE && com.evrelin.main.util.DBManager.getNewWeiLanAlarmCount() >= 2, 10000));
        tapMain(main, "告警信息");
        WeiLanAlarmListActivity l = AppRun.next(main, WeiLanAlarmListActivity.class);
        ListView list = l.findViewById(R.id.listViewalarmlist);
        assertEquals(0, rowWith(list, "紧急求助"));                // newest first
        int pos = rowWith(list, "越界告警");
        assertTrue(pos > 0);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        WeiLanAlarmDetailActivity d = AppRun.next(l, WeiLanAlarmDetailActivity.class);
        assertEquals("告警信息：李四离开电子围栏", ((TextView) d.findViewById(R.id.textViewwlad_message)).getText().toString());
        TextView toggle = d.findViewById(R.id.buttonwlad_chuli);
        assertEquals("标记为已处理", toggle.getText().toString());
        toggle.performClick();
        assertEquals("恢复为未处理", toggle.getText().toString());
        assertEquals(1, com.evrelin.main.util.DBManager.getWeiLanAlarm((int) list.getAdapter().getItemId(pos)).GetStatus());
    }

    private static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (AppRun.texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        return -1;
    }

    @Test
    public void webButtonLoadsThePageWithTheUserAndItsBridgeStartsEachPart() throws Exception {
        MainActivity main = AppRun.loginToMain("1001", "123456");
        tapMain(main, "值班信息");
        WebViewActivity w = AppRun.next(main, WebViewActivity.class);
        android.webkit.WebView web = (android.webkit.WebView) find(w.getWindow().getDecorView(), android.webkit.WebView.class);
        assertEquals("http://127.0.0.1:" + server.getHttpPort() + "/map/ditu.aspx?UId=1&DId=1&UA=1001", shadowOf(web).getLastLoadedUrl());
        WebViewActivity.JsBridge js = (WebViewActivity.JsBridge) shadowOf(web).getJavascriptInterface("android");
        String[][] acts = {{"1", "android.intent.action.CALL"}, {"2", "android.intent.action.SENDTO"}, {"7", "IMChatActivity"},
                {"10", "ViewVideoActivity"}, {"13", "android.intent.action.PICK"}, {"14", "SpeekingDialogActivity"}, {"15", "VedioUploadActivity"},
                {"12", MediaStore.ACTION_IMAGE_CAPTURE}, {"8", "WebViewActivity"}};
        for (String[] a : acts) {
            js.action("2", "1002", a[0], "李四");
            Intent i = shadowOf(w).peekNextStartedActivity();
            assertNotNull(a[0], i);
            String what = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
            assertTrue(a[0] + " " + what, what.endsWith(a[1]));
            if (!a[0].equals("8")) shadowOf(w).getNextStartedActivity();
        }
        WebViewActivity person = AppRun.next(w, WebViewActivity.class);
        android.webkit.WebView pw = (android.webkit.WebView) find(person.getWindow().getDecorView(), android.webkit.WebView.class);
        assertEquals("http://127.0.0.1:" + server.getHttpPort() + "/map/ditu.aspx?phonenumber=1002", shadowOf(pw).getLastLoadedUrl());
        js.action("", "", "9", "");
        scanned(w, "TAG-'9");
        assertEquals("javascript:scanCallbackHandler('TAG-\\'9')", shadowOf(web).getLastLoadedUrl());
        js.action("-1", "", "-1", "");
        assertTrue(w.isFinishing());
    }

    @Test
    public void barcodeScanDecodesAPreviewFrameAndReturnsTheText() throws Exception {
        BarcodeScanActivity b = open(BarcodeScanActivity.class);
        android.view.SurfaceView sv = b.findViewById(R.id.preview_view);
        for (android.view.SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        java.lang.reflect.Field f = com.evrelin.zxing.camera.CameraManager.class.getDeclaredField("camera");
        f.setAccessible(true);
        android.hardware.Camera camera = (android.hardware.Camera) f.get(com.evrelin.zxing.camera.CameraManager.init(b.getApplication()));
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        com.google.zxing.common.BitMatrix qr = new com.google.zxing.qrcode.QRCodeWriter().encode("CH-0002", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (x < 200 && y < 200 && qr.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(AppRun.waitUntil(b::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals("CH-0002", shadowOf(b).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void takePhotoBroadcastOpensTheCameraAndSavesThePhoto() throws Exception {
        MainActivity main = AppRun.loginToMain("1001", "123456");
        main.sendBroadcast(new Intent("cn.scqixiang.take.photo"));
        AppRun.waitUntil(() -> false, 300);
        Intent i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("auto-photo", false));
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        TakePhotoActivity t = Robolectric.buildActivity(TakePhotoActivity.class, i).setup().get();
        android.view.TextureView tv = t.findViewById(R.id.sv_surfaceview);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 480);
        File dir = new File(com.evrelin.util.Util.getMyFileSaveBasePath() + "/ptttakephoto");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // the auto-photo delays
        assertTrue(AppRun.waitUntil(() -> dir.exists() && java.util.Arrays.stream(dir.listFiles()).anyMatch(d -> d.listFiles().length > 0), 5000));
        assertTrue(java.util.Arrays.stream(dir.listFiles()).anyMatch(d -> d.list()[0].startsWith("1001_")));
    }
}
