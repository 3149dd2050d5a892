package evrelin.talkback;

import static evrelin.talkback.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import com.evrelin.core.activity.BarcodeScanActivity;
import com.evrelin.main.activity.*;
import com.evrelin.main.entity.MachineTask;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.DBManager;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.WebServiceRunTime;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrorel.smartlock.nfc.Ntag_I2C_Demo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pttserver.PttServer;

/** Field work from the main screen: cases, patrol, machine tools, weather, earthquakes, alarms, lock, web, scan, photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FieldTest.ShadowLockNfcA.class, FieldTest.ShadowTagTech.class})
public class FieldTest {
    private PttServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        logout();
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the main-screen button with this title, paging through the grid. */
    private static void tapMain(MainActivity main, String title) {
        ViewPager vp = main.findViewById(R.id.mainbtnviewpager);
        for (int i = 0; i < vp.getAdapter().getCount(); i++) {
            vp.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
            View b = find(vp, title);
            if (b != null) {
                ((View) b.getParent()).findViewById(R.id.imageButtonaction).performClick();
                return;
            }
        }
        throw new AssertionError("no main button " + title);
    }

    /** The view showing this text, or of this class. */
    private static View find(View v, Object what) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(v) : v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), what);
            if (f != null) return f;
        }
        return null;
    }

    private static void fn(Activity a) {
        a.findViewById(R.id.imageButtonbasesubbtn).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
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

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void write(String path, byte[] data) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) { out.write(data); }
    }

    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static Intent tagIntent(byte... id) {
        Bundle a = new Bundle();
        a.putShort("sak", (short) 0);
        a.putByteArray("atqa", new byte[]{0x44, 0});
        Tag tag = Tag.createMockTag(id, new int[]{android.nfc.tech.TagTechnology.NFC_A}, new Bundle[]{a}, 0L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private Map<String, Object> last(String kind) {
        List<Map<String, Object>> l = server.getRecords(kind);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    private static String row(ListView list, int i) {
        return texts(list.getAdapter().getView(i, null, list));
    }

    private static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (row(list, i).contains(text)) return i;
        return -1;
    }

    /** The case screen from the main-screen button, its dictionaries loaded. */
    private static CaseReportActivity openCase() throws Exception {
        MainActivity main = loginToMain("1001", "123456");
        tapMain(main, "事件上报");
        CaseReportActivity c = next(main, CaseReportActivity.class);
        Spinner type = c.findViewById(R.id.spinner_casetype);
        assertTrue(waitUntil(() -> type.getAdapter() != null && type.getAdapter().getCount() == 3, 10000));
        set(c, R.id.editTextaddress, "一号楼门口");
        set(c, R.id.editTextdes, "门禁损坏");
        return c;
    }

    /** Records a video for the case through VedioUploadActivity (WorkType 1). */
    private static String video(CaseReportActivity c, String name) throws Exception {
        c.findViewById(R.id.imageButtonvideo).performClick();
        popup("拍摄");
        Intent rec = shadowOf(c).getNextStartedActivity();
        assertEquals(1, rec.getIntExtra("WorkType", 0));
        String path = c.getFilesDir() + "/" + name;
        write(path, new byte[5000]);
        shadowOf(c).receiveResult(rec, Activity.RESULT_OK, new Intent().putExtra("videofilename", path));
        return path;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void caseReportUploadsPhotoAndVideoThenTheCase() throws Exception {
        CaseReportActivity c = openCase();
        ((Spinner) c.findViewById(R.id.spinner_casetype)).setSelection(1);
        c.findViewById(R.id.imageButtonpic).performClick();
        popup("拍照");
        Intent cam = shadowOf(c).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        write(MediaScanner.scanned, jpeg.toByteArray());
        shadowOf(c).receiveResult(cam, Activity.RESULT_OK, new Intent());
        video(c, "case.mp4");
        int uploads = server.getUploads().size(), cases = server.getReportedCases().size();
        fn(c);
        assertTrue(waitUntil(() -> server.getReportedCases().size() > cases, 20000));
        Map<String, Object> k = server.getReportedCases().get(cases);
        assertEquals("门禁损坏", k.get("Des"));
        assertEquals("2", String.valueOf(k.get("Type")));
        List<?> medias = (List<?>) k.get("Medias");
        assertEquals(2, medias.size());
        assertEquals(uploads + 2, server.getUploads().size());
        assertEquals(server.getUploads().get(uploads).get("Path"), ((Map<?, ?>) medias.get(0)).get("FileUri"));
        assertTrue(waitUntil(() -> dialogText().contains("事件上报成功"), 5000));
    }

    /** The patrol screen with today's plans synced. */
    private static PatrolPlanActivity openPatrol() throws Exception {
        java.lang.reflect.Method db = DBManager.class.getDeclaredMethod("getdb");
        db.setAccessible(true);
        ((android.database.sqlite.SQLiteDatabase) db.invoke(null)).delete("patrolscanlog", null, null);   // no check-ins yet today
        AppDataStore.setPatrolPlans(null);
        PatrolPlanActivity p = open(PatrolPlanActivity.class);
        assertTrue(waitUntil(() -> slots(p).contains("全天巡检"), 10000));
        return p;
    }

    private static String slots(PatrolPlanActivity p) {
        return texts(p.findViewById(R.id.expandableListView_patrolplan));
    }

    @Test
    public void patrolPlanCheckInByQrStoresAndUploadsTheLog() throws Exception {
        loginToMain("1001", "123456");
        PatrolPlanActivity p = openPatrol();
        assertTrue(slots(p).contains("00:00 -- 23:59   (0/2)"));
        fn(p);
        scanned(p, "TAG-0003");
        Intent check = shadowOf(p).peekNextStartedActivity();
        assertEquals("三号机房", check.getStringExtra("PointName"));
        PatrolPointScanMediaActivity m = next(p, PatrolPointScanMediaActivity.class);
        m.findViewById(R.id.radioButtonok).performClick();
        m.findViewById(R.id.imageButton_inputtext).performClick();
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextstepresultinput)).setText("门窗完好");
        confirm();
        int logs = server.getRecords("logs").size();
        fn(m);
        assertTrue(m.isFinishing());
        shadowOf(p).receiveResult(check, Activity.RESULT_OK, new Intent());
        assertTrue(waitUntil(() -> slots(p).contains("00:00 -- 23:59   (1/2)"), 3000));
        assertTrue(waitUntil(() -> server.getRecords("logs").size() > logs && last("media") != null
                && "门窗完好".equals(last("media").get("FileUri")), 15000));
        assertEquals("3", String.valueOf(last("logs").get("PointID")));
        assertEquals("0", String.valueOf(last("logs").get("CheckState")));
    }

    @Test
    public void patrolPointManageSavesANewPointWithTheScannedCode() throws Exception {
        loginToMain("1001", "123456");
        PatrolPointManageActivity a = open(PatrolPointManageActivity.class);
        set(a, R.id.editText_name, "六号机房");
        set(a, R.id.editText_pno, "6");
        fn(a);
        scanned(a, "TAG-0006");
        assertEquals("TAG-0006", text(a, R.id.editText_nfccode));
        a.findViewById(R.id.button_save).performClick();
        assertTrue(waitUntil(() -> last("points") != null && "TAG-0006".equals(last("points").get("Code")), 10000));
        assertEquals("六号机房", last("points").get("Name"));
        assertEquals(2, last("points").get("Type"));
    }

    @Test
    public void machineToolTaskIsCreatedToolsTakenOutAndEntryCommandIssued() throws Exception {
        loginToMain("1001", "123456");
        finishTasks();
        MachineToolListActivity l = open(MachineToolListActivity.class);
        assertTrue(waitUntil(() -> l.findViewById(R.id.btnAdd).isShown(), 10000));
        l.findViewById(R.id.btnAdd).performClick();
        MachineToolNewActivity n = next(l, MachineToolNewActivity.class);
        assertEquals(2, ((Spinner) n.findViewById(R.id.spinnerRailDirection)).getAdapter().getCount());
        set(n, R.id.etStartKm, "K10");
        set(n, R.id.etEndKm, "K12");
        set(n, R.id.etContent, "更换轨枕");
        n.findViewById(R.id.btn_addWork).performClick();
        assertTrue(waitUntil(() -> last("tasks") != null && "更换轨枕".equals(last("tasks").get("content")), 10000));
        assertEquals("1", last("tasks").get("railway"));
        assertEquals("K10", last("tasks").get("start"));
        assertTrue(waitUntil(() -> text(l, R.id.tvContent).equals("更换轨枕") && l.findViewById(R.id.btnOutStore).isClickable(), 10000));
        assertEquals("上行", text(l, R.id.tvRaildirection));
        assertEquals("调度一队", text(l, R.id.tvWorkDepartment));
        l.findViewById(R.id.btnOutStore).performClick();
        MachineToolEquipmentActivity e = next(l, MachineToolEquipmentActivity.class);
        waitUntil(() -> false, 300);
        scanned(e, "EQ-0002");
        assertTrue(waitUntil(() -> ((ListView) e.findViewById(R.id.lvEquipment)).getAdapter().getCount() == 1, 3000));
        e.findViewById(R.id.btnFinish).performClick();
        assertTrue(waitUntil(() -> Integer.valueOf(1).equals(last("tasks").get("status")), 10000));
        assertEquals("2", last("tasks").get("equipment"));
        assertTrue(waitUntil(() -> l.findViewById(R.id.btnInWangCommand).isClickable(), 10000));
        l.findViewById(R.id.btnInWangCommand).performClick();
        assertTrue(waitUntil(() -> text(l, R.id.tvInCommand).startsWith("入网命令" + last("tasks").get("id")), 10000));
    }

    @Test
    public void weatherPanelOpensTheFourDaysAndNeedsTheLocatedCity() throws Exception {
        MainActivity main = loginToMain("1001", "123456");
        AppDataStore.setWeatherInfos((List<com.evrelin.main.entity.WeatherInfo>) null);
        main.findViewById(R.id.linearlayout_main_weather).performClick();
        next(main, WeatherInfoActivity.class).finish();
        // Without a city from the Amap location the refresh reports that no position came.
        assertTrue(waitUntil(() -> dialogText().contains("没有获取到位置信息"), 10000));
        // With the city Amap names, GetCityWeatherInfo gives the four days.
        AppDataStore.setWeatherInfos(MainServiceClient.getCityWeather("北京市"));
        main.findViewById(R.id.linearlayout_main_weather).performClick();
        String days = texts(next(main, WeatherInfoActivity.class).getWindow().getDecorView());
        assertTrue(days, days.contains("北京") && days.contains("小雨") && days.contains("10 ~ 21℃") && days.contains("PM2.5：35"));
        main.getWeatherHelper().refreshWeather();
        assertTrue(waitUntil(() -> texts(main.findViewById(R.id.linearlayout_main_weather)).contains("18℃"), 5000));
    }

    @Test
    public void earthquakePanelAndListShowTheSyncedQuakes() throws Exception {
        MainActivity main = loginToMain("1001", "123456");
        TextView panel = main.findViewById(R.id.textView_earthquake_info);
        assertTrue(waitUntil(() -> panel.getText().toString().contains("新疆阿克苏 5.2级"), 10000));
        EarthQuakeListActivity q = open(EarthQuakeListActivity.class);
        ListView list = q.findViewById(R.id.listView_earthquake);
        assertEquals(1, list.getAdapter().getCount());              // the last 7 days only
        fn(q);
        waitUntil(() -> false, 1500);
        assertEquals(1, list.getAdapter().getCount());              // a refresh asks only for newer ones
        assertTrue(row(list, 0).contains("新疆阿克苏"));
    }

    /** Raises an alarm at the platform as the dispatch console does (ReportWarnPacket). */
    private static void raise(int type, String desc, String message) throws Exception {
        String json = "{\"Type\":" + type + ",\"TypeDesc\":\"" + desc + "\",\"Messsage\":\"" + message
                + "\",\"FireTime\":\"2026-01-02 03:04:05\",\"UserName\":\"李四\",\"UserPhone\":\"13800001002\"}";
        WebServiceRunTime.DoWebserviceMethod("http://www.vendor.example/IWebService/", com.evrelin.core.AppConfig.getPttServiceUrl(),
                "ReportWarnPacket", new String[]{"warnjson", "departid", "pid"}, new Object[]{json, "1", "2"});
    }

    /** The alarm list from the main screen once the pushed fence and help alarms are stored. */
    private static WeiLanAlarmListActivity openAlarms() throws Exception {
        MainActivity main = loginToMain("1001", "123456");
        raise(1, "越界告警", "李四离开电子围栏");
        raise(2, "紧急求助", "李四请求支援");
        View flag = ((View) find(main.findViewById(R.id.mainbtnviewpager), "告警信息").getParent()).findViewById(R.id.imageViewflag);
        assertTrue(waitUntil(() -> flag.getVisibility() == View.VISIBLE && DBManager.getNewWeiLanAlarmCount() >= 2, 10000));
        waitUntil(() -> false, 500);                                       // every copy stored
        tapMain(main, "告警信息");
        return next(main, WeiLanAlarmListActivity.class);
    }

    @Test
    public void pushedAlarmsFlagTheMainScreenAndListWithDetail() throws Exception {
        WeiLanAlarmListActivity l = openAlarms();
        ListView list = l.findViewById(R.id.listViewalarmlist);
        assertEquals(0, rowWith(list, "紧急求助"));                // newest first
        int pos = rowWith(list, "越界告警");
        assertTrue(pos > 0);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        WeiLanAlarmDetailActivity d = next(l, WeiLanAlarmDetailActivity.class);
        assertEquals("告警信息：李四离开电子围栏", text(d, R.id.textViewwlad_message));
        assertEquals("标记为已处理", text(d, R.id.buttonwlad_chuli));
        d.findViewById(R.id.buttonwlad_chuli).performClick();
        assertEquals("恢复为未处理", text(d, R.id.buttonwlad_chuli));
        assertEquals(1, DBManager.getWeiLanAlarm((int) list.getAdapter().getItemId(pos)).GetStatus());
    }

    @Test
    public void nfcLockUnlocksOnFirstTapAndRecordsTheClosedLockOnTheNext() throws Exception {
        loginToMain("1001", "123456");
        AppDataStore.getDictItems().clear();
        android.animation.ValueAnimator.setDurationScale(0);         // the lock icon's 2000 repeats end at once
        ActivityController<OpenLockActivity> ctl = Robolectric.buildActivity(OpenLockActivity.class).setup();
        ShadowLockNfcA.status = 0x01;
        ctl.newIntent(tagIntent(new byte[]{4, 1, 2, 3}));
        assertTrue(waitUntil(() -> dialogText().contains("解锁成功"), 10000));
        ShadowLockNfcA.status = 0x04;                     // the user closes the gate
        ctl.newIntent(tagIntent(new byte[]{4, 1, 2, 3}));
        assertTrue(waitUntil(() -> "栅闸门还原成功！！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        fn(ctl.get());
        ListView list = next(ctl.get(), OpenLockHistoryActivity.class).findViewById(R.id.listview_openlockhistory);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(list, 0).contains("关锁") && row(list, 1).contains("开锁"));
    }

    @Test
    public void gsmrMenuShowsItsTwoLevelList() {
        ExpandableListView list = (ExpandableListView) find(open(GSMRMenuActivity.class).getWindow().getDecorView(), ExpandableListView.class);
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 1);
        assertTrue(list.getExpandableListAdapter().getChildrenCount(0) > 0);
        assertFalse(texts(list.getExpandableListAdapter().getChildView(0, 0, false, null, list)).trim().isEmpty());
    }

    @Test
    public void webButtonLoadsThePageWithTheUserAndItsBridgeStartsEachPart() throws Exception {
        MainActivity main = loginToMain("1001", "123456");
        tapMain(main, "值班信息");
        WebViewActivity w = next(main, WebViewActivity.class);
        WebView web = (WebView) find(w.getWindow().getDecorView(), WebView.class);
        String http = "http://127.0.0.1:" + server.getHttpPort();
        assertEquals(http + "/map/ditu.aspx?UId=1&DId=1&UA=1001", shadowOf(web).getLastLoadedUrl());
        WebViewActivity.JsBridge js = (WebViewActivity.JsBridge) shadowOf(web).getJavascriptInterface("android");
        String[][] acts = {{"1", "android.intent.action.CALL"}, {"2", "android.intent.action.SENDTO"}, {"7", "IMChatActivity"},
                {"10", "ViewVideoActivity"}, {"13", "android.intent.action.PICK"}, {"14", "SpeekingDialogActivity"}, {"15", "VedioUploadActivity"},
                {"12", MediaStore.ACTION_IMAGE_CAPTURE}, {"8", "WebViewActivity"}};
        for (String[] a : acts) {
            js.action("2", "1002", a[0], "李四");
            Intent i = shadowOf(w).peekNextStartedActivity();
            String what = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
            assertTrue(a[0] + " " + what, what.endsWith(a[1]));
            if (!a[0].equals("8")) shadowOf(w).getNextStartedActivity();
        }
        WebView person = (WebView) find(next(w, WebViewActivity.class).getWindow().getDecorView(), WebView.class);
        assertEquals(http + "/map/ditu.aspx?phonenumber=1002", shadowOf(person).getLastLoadedUrl());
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
        Camera camera = (Camera) f.get(com.evrelin.zxing.camera.CameraManager.init(b.getApplication()));
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode("CH-0002", BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (x < 200 && y < 200 && qr.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(waitUntil(b::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals("CH-0002", shadowOf(b).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void takePhotoBroadcastOpensTheCameraAndSavesThePhoto() throws Exception {
        MainActivity main = loginToMain("1001", "123456");
        main.sendBroadcast(new Intent("cn.scqixiang.take.photo"));
        waitUntil(() -> false, 300);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("auto-photo", false));
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        TakePhotoActivity t = Robolectric.buildActivity(TakePhotoActivity.class, i).setup().get();
        ((android.view.TextureView) t.findViewById(R.id.sv_surfaceview)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 480);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the auto-photo delays
        File dir = new File(com.evrelin.util.Util.getMyFileSaveBasePath() + "/ptttakephoto");
        assertTrue(waitUntil(() -> dir.exists() && Arrays.stream(dir.listFiles()).anyMatch(d -> d.list().length > 0), 5000));
        assertTrue(Arrays.stream(dir.listFiles()).anyMatch(d -> d.list()[0].startsWith("1001_")));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void caseUploadsFilesBeforeTheCaseAndRetrySendsOnlyTheFailedOnes() throws Exception {
        CaseReportActivity c = openCase();
        String first = video(c, "a.mp4"), second = video(c, "b.mp4");
        new File(second).delete();
        int uploads = server.getUploads().size(), cases = server.getReportedCases().size();
        fn(c);
        assertTrue(waitUntil(() -> dialogText().contains("事件上报失败"), 20000));
        assertEquals(cases, server.getReportedCases().size());          // no case before all files are up
        assertEquals(uploads + 1, server.getUploads().size());
        write(second, new byte[3000]);
        fn(c);
        assertTrue(waitUntil(() -> server.getReportedCases().size() > cases, 20000));
        assertEquals(uploads + 2, server.getUploads().size());          // the first file is not sent again
        List<?> medias = (List<?>) server.getReportedCases().get(cases).get("Medias");
        assertEquals(server.getUploads().get(uploads).get("Path"), ((Map<?, ?>) medias.get(0)).get("FileUri"));
        assertEquals(server.getUploads().get(uploads + 1).get("Path"), ((Map<?, ?>) medias.get(1)).get("FileUri"));
        assertTrue(first.endsWith("a.mp4"));
    }

    @Test
    public void patrolMatchesOnlyPointsOfCurrentSlotsAndCountsEachPointOnce() throws Exception {
        loginToMain("1001", "123456");
        openPatrol().finish();
        ActivityController<PatrolPlanActivity> ctl = Robolectric.buildActivity(PatrolPlanActivity.class);
        PatrolPlanActivity p = ctl.setup().get();
        for (String code : new String[]{"TAG-9999", "TAG-0005"}) {     // unknown; in a plan not scheduled today
            fn(p);
            scanned(p, code);
            assertEquals("无法识别的标签或不在当前巡逻任务范围内！", dialogText());
            assertNull(shadowOf(p).getNextStartedActivity());
        }
        ctl.newIntent(tagIntent((byte) 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3));   // NFC point by tag id
        Intent nfc = shadowOf(p).getNextStartedActivity();
        assertEquals("四号机房", nfc.getStringExtra("PointName"));
        assertEquals(3, nfc.getIntExtra("TimeID", 0));
        for (int i = 0; i < 2; i++) {                                     // the same point twice: counted once
            fn(p);
            scanned(p, "TAG-0003");
            Intent check = shadowOf(p).getNextStartedActivity();
            PatrolPointScanMediaActivity m = Robolectric.buildActivity(PatrolPointScanMediaActivity.class, check).setup().get();
            fn(m);
            shadowOf(p).receiveResult(check, Activity.RESULT_OK, new Intent());
        }
        assertTrue(waitUntil(() -> slots(p).contains("00:00 -- 23:59   (1/2)"), 3000));
        PatrolPlanActivity again = open(PatrolPlanActivity.class);           // counts come back from the stored logs
        assertTrue(waitUntil(() -> slots(again).contains("00:00 -- 23:59   (1/2)") && slots(again).contains("(0/1)"), 3000));
    }

    private static void finishTasks() {
        for (MachineTask t; (t = MainServiceClient.getMachineToolTask()) != null; ) MainServiceClient.processMachineToolTask(t.id, 7, -1, "");
    }

    @Test
    public void machineTaskEnablesTheStepsOfItsStatus() throws Exception {
        loginToMain("1001", "123456");
        finishTasks();
        MachineTask t = new MachineTask();
        t.railway = 2;
        t.start = "K1";
        t.end = "K2";
        t.content = "巡道";
        t.uuid = "rules-" + System.nanoTime();
        int id = Integer.parseInt(MainServiceClient.saveMachineToolTask(t).Message);
        int[] buttons = {R.id.btnOutStore, R.id.btnInWangCommand, R.id.btnInWang, R.id.btnInStore, R.id.btnOutWangCommand, R.id.btnChuWang, R.id.btnFinish};
        String[] enabled = {"1000000", "0110000", "0110000", "0101000", "0100110", "0100110", "0100101"};
        for (int status = 0; status <= 7; status++) {
            if (status > 0) MainServiceClient.processMachineToolTask(id, status, 1, "");
            MachineToolListActivity l = open(MachineToolListActivity.class);
            int s = status;
            assertTrue(waitUntil(() -> l.findViewById(s == 7 ? R.id.btnAdd : R.id.flcontent).isShown(), 10000));
            StringBuilder got = new StringBuilder();
            for (int b : buttons) got.append(l.findViewById(b).isClickable() ? '1' : '0');
            assertEquals("status " + status, status == 7 ? "0000000" : enabled[status], got.toString());
        }
    }

    @Test
    public void alarmStatusChangesAndDeletesFromTheCheckPanel() throws Exception {
        WeiLanAlarmListActivity l = openAlarms();
        ListView list = l.findViewById(R.id.listViewalarmlist);
        l.findViewById(R.id.buttonalarmlistyichuli).performClick();       // nothing selected
        assertEquals("请至少选择一项！", ShadowToast.getTextOfLatestToast());
        int first = (int) list.getAdapter().getItemId(0), second = (int) list.getAdapter().getItemId(1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, first);
        l.findViewById(R.id.buttonalarmlistyichuli).performClick();
        confirm();
        assertEquals(1, DBManager.getWeiLanAlarm(first).GetStatus());
        assertEquals(0, DBManager.getWeiLanAlarm(second).GetStatus());
        fn(l);
        ((CheckBox) l.findViewById(R.id.checkBoxalarmlistcheckall)).setChecked(true);
        l.findViewById(R.id.buttonalarmlistweichuli).performClick();
        confirm();
        assertEquals(0, DBManager.getWeiLanAlarm(first).GetStatus());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, first);
        l.findViewById(R.id.buttonalarmlistdelete).performClick();
        confirm();
        assertEquals(second, list.getAdapter().getItemId(0));
        assertNull(DBManager.getWeiLanAlarm(first));
        fn(l);
        ((CheckBox) l.findViewById(R.id.checkBoxalarmlistcheckall)).setChecked(true);
        l.findViewById(R.id.buttonalarmlistdelete).performClick();
        confirm();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, DBManager.getWeiLanAlarm().size());
    }

    // ---------------------------------------------------------------- host stand-ins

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
            if (cmd[0] == (byte) 0xA6) {                          // SRAM write of a packet 55 len cmd data sum AA
                byte[] data = {0x12, 0x34, 0x01, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, 0, 7, 8, 9, 10, status, 0, 0, 0};
                Ntag_I2C_Demo frame = new Ntag_I2C_Demo(null, null);
                reply = Arrays.copyOf(cmd[5] == 0x02 ? frame.makePacket((byte) 0x82, new byte[1]) : frame.makePacket((byte) 0x81, data), 64);
                return new byte[]{0x0A};                          // answers carry command | 0x80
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
    public static class MediaScanner extends ContentProvider {
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return b;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
