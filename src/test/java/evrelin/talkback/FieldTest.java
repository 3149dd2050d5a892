package evrelin.talkback;

import static evrelin.talkback.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.*;
import android.nfc.tech.NfcA;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import com.evrelin.core.activity.BarcodeScanActivity;
import com.evrelin.main.activity.*;
import com.evrelin.main.entity.MachineTask;
import com.evrelin.main.util.*;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.time.Duration;
import java.util.*;

import pttserver.PttServer;

/** Field work from the main screen: cases, patrol, machine tools, weather, earthquakes, alarms, lock, web, scan, photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FieldTest.ShadowLockNfcA.class)
public class FieldTest {
    private PttServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception { logout(); }

    static void tapMain(MainActivity main, String title) {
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
        fail(title);
    }

    static View find(View v, Object what) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(v) : v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), what);
            if (f != null) return f;
        }
        return null;
    }

    static void fn(Activity a) { click(a, R.id.imageButtonbasesubbtn); }
    static void click(Activity a, int id) { a.findViewById(id).performClick(); }
    static void w(java.util.function.BooleanSupplier c) throws InterruptedException { assertTrue(waitUntil(c, 15000)); }
    static MainActivity login() throws Exception { return loginToMain("1001", "123456"); }
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static void set(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    static void scanned(Activity a, String text) {
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(BarcodeScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", text));
    }

    static void popup(String title) {
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < m.getMenu().size(); i++)
            if (m.getMenu().getItem(i).getTitle().toString().equals(title)) shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().getItem(i));
    }

    static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void write(String path, byte[] data) throws Exception { java.nio.file.Files.write(new File(path).toPath(), data); }

    /** Records a second on the recording screen that the activity started (开始, 停止, 上传), which hands the recording back. */
    static File recordFor(Activity from) throws Exception {
        Intent rec = shadowOf(from).peekNextStartedActivity();
        assertEquals(1, rec.getIntExtra("WorkType", 0));
        com.evrelin.media.activity.VedioUploadActivity v = next(from, com.evrelin.media.activity.VedioUploadActivity.class);
        click(v, R.id.buttonvideocapture);
        w(() -> "00:01".equals(text(v, R.id.textViewvideocapturetime)));
        click(v, R.id.buttonvideocapture);
        click(v, R.id.imageButtonvideocaptureupload);
        shadowOf(from).receiveResult(rec, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        File video = new File(shadowOf(v).getResultIntent().getStringExtra("videofilename"));
        assertTrue(video.length() > 0);
        return video;
    }

    static <T extends Activity> T open(Class<T> type) { return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get(); }

    static Intent tagIntent(byte... id) {
        Tag tag = Tag.createMockTag(id, new int[]{android.nfc.tech.TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private Map<String, Object> last(String kind) {
        List<Map<String, Object>> l = server.getRecords(kind);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    static String row(ListView list, int i) { return texts(list.getAdapter().getView(i, null, list)); }

    static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (row(list, i).contains(text)) return i;
        return -1;
    }

    @Test
    public void caseReportUploadsFilesThenTheCase() throws Exception {
        MainActivity main = login();
        tapMain(main, "事件上报");
        CaseReportActivity c = next(main, CaseReportActivity.class);
        Spinner type = c.findViewById(R.id.spinner_casetype);
        w(() -> type.getAdapter() != null && type.getAdapter().getCount() == 3);
        type.setSelection(1);
        set(c, R.id.editTextdes, "门禁损坏");
        set(c, R.id.editTextaddress, "一号楼");
        click(c, R.id.imageButtonpic);
        popup("拍照");
        Intent cam = shadowOf(c).getNextStartedActivity();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        write(MediaScanner.scanned, jpeg.toByteArray());
        shadowOf(c).receiveResult(cam, Activity.RESULT_OK, new Intent());
        click(c, R.id.imageButtonvideo);
        popup("拍摄");
        File video = recordFor(c), away = new File(video + ".away");
        assertTrue(video.renameTo(away));
        int uploads = server.getUploads().size(), cases = server.getReportedCases().size();
        fn(c);
        w(() -> dialogText().contains("事件上报失败"));
        assertEquals(cases, server.getReportedCases().size()); // no case before all files are up
        assertEquals(uploads + 1, server.getUploads().size());
        assertTrue(away.renameTo(video));
        fn(c);
        w(() -> server.getReportedCases().size() > cases);
        assertEquals(uploads + 2, server.getUploads().size()); // the photo is not sent again
        Map<String, Object> k = server.getReportedCases().get(cases);
        assertEquals("门禁损坏", k.get("Des"));
        assertEquals("2", String.valueOf(k.get("Type")));
        List<?> medias = (List<?>) k.get("Medias");
        for (int i = 0; i < 2; i++) assertEquals(server.getUploads().get(uploads + i).get("Path"), ((Map<?, ?>) medias.get(i)).get("FileUri"));
        w(() -> dialogText().contains("事件上报成功"));
    }

    static PatrolPlanActivity openPatrol() throws Exception {
        ((android.database.sqlite.SQLiteDatabase) ReflectionHelpers.callStaticMethod(DBManager.class, "getdb")).delete("patrolscanlog", null, null);
        AppDataStore.setPatrolPlans(null);
        PatrolPlanActivity p = open(PatrolPlanActivity.class);
        w(() -> slots(p).contains("全天巡检"));
        return p;
    }

    static String slots(PatrolPlanActivity p) { return texts(p.findViewById(R.id.expandableListView_patrolplan)); }

    @Test
    public void patrolCheckInAndNewPoint() throws Exception {
        login();
        PatrolPlanActivity p = openPatrol();
        assertTrue(slots(p).contains("00:00 -- 23:59   (0/2)"));
        fn(p);
        scanned(p, "TAG-0003");
        Intent check = shadowOf(p).peekNextStartedActivity();
        PatrolPointScanMediaActivity m = next(p, PatrolPointScanMediaActivity.class);
        click(m, R.id.radioButtonok);
        click(m, R.id.imageButton_inputtext);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextstepresultinput)).setText("门窗完好");
        confirm();
        int logs = server.getRecords("logs").size();
        fn(m);
        shadowOf(p).receiveResult(check, Activity.RESULT_OK, new Intent());
        w(() -> slots(p).contains("00:00 -- 23:59   (1/2)"));
        w(() -> server.getRecords("logs").size() > logs && last("media") != null && "门窗完好".equals(last("media").get("FileUri")));
        assertEquals("3 0", last("logs").get("PointID") + " " + last("logs").get("CheckState"));
        PatrolPointManageActivity a = open(PatrolPointManageActivity.class);
        set(a, R.id.editText_name, "六号机房");
        fn(a);
        scanned(a, "TAG-0006");
        click(a, R.id.button_save);
        w(() -> "TAG-0006".equals(last("points").get("Code")));
        assertEquals("六号机房 2", last("points").get("Name") + " " + last("points").get("Type"));
    }

    @Test
    public void machineToolTaskCreatedAndWorked() throws Exception {
        login();
        finishTasks();
        MachineToolListActivity l = open(MachineToolListActivity.class);
        w(() -> l.findViewById(R.id.btnAdd).isShown());
        click(l, R.id.btnAdd);
        MachineToolNewActivity n = next(l, MachineToolNewActivity.class);
        assertEquals(2, ((Spinner) n.findViewById(R.id.spinnerRailDirection)).getCount());
        set(n, R.id.etStartKm, "K10");
        set(n, R.id.etEndKm, "K12");
        set(n, R.id.etContent, "更换轨枕");
        click(n, R.id.btn_addWork);
        w(() -> last("tasks") != null && "更换轨枕".equals(last("tasks").get("content")));
        w(() -> text(l, R.id.tvContent).equals("更换轨枕") && l.findViewById(R.id.btnOutStore).isClickable());
        assertEquals("上行", text(l, R.id.tvRaildirection));
        click(l, R.id.btnOutStore);
        MachineToolEquipmentActivity e = next(l, MachineToolEquipmentActivity.class);
        waitUntil(() -> false, 300);
        scanned(e, "EQ-0002");
        w(() -> ((ListView) e.findViewById(R.id.lvEquipment)).getAdapter().getCount() == 1);
        click(e, R.id.btnFinish);
        w(() -> Integer.valueOf(1).equals(last("tasks").get("status")));
        assertEquals("2", last("tasks").get("equipment"));
        w(() -> l.findViewById(R.id.btnInWangCommand).isClickable());
        click(l, R.id.btnInWangCommand);
        w(() -> text(l, R.id.tvInCommand).startsWith("入网命令" + last("tasks").get("id")));
    }

    @Test
    public void weatherPanelAndFourDays() throws Exception {
        fix(39.91, 116.40); // in Beijing
        MainActivity main = login();
        View panel = main.findViewById(R.id.linearlayout_main_weather);
        ImageView icon = main.findViewById(R.id.imageView_weather_status);
        w(() -> texts(panel).contains("18℃") && ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap() != null);
        assertTrue(texts(panel), texts(panel).contains("晴\n18℃\n10 ~ 20℃\n北风3级\nPM2.5：35"));
        click(main, R.id.linearlayout_main_weather);
        WeatherInfoActivity info = next(main, WeatherInfoActivity.class);
        String days = texts(info.getWindow().getDecorView());
        assertTrue(days, days.contains("北京") && days.contains("小雨") && days.contains("10 ~ 21℃"));
        List<com.evrelin.main.entity.WeatherInfo> shown = AppDataStore.getWeatherInfos();
        fn(info);
        w(() -> AppDataStore.getWeatherInfos() != shown && texts(info.getWindow().getDecorView()).contains("大后天"));
    }

    @Test
    public void weatherStaysEmptyFarFromEveryCity() throws Exception {
        // a new run of the app: no city or weather kept from an earlier test
        ReflectionHelpers.setStaticField(com.evrelin.main.service.WeatherHelper.class, "city", "");
        AppDataStore.setWeatherInfos((List<com.evrelin.main.entity.WeatherInfo>) null);
        fix(43.0, 89.0);
        MainActivity main = login();
        // the main screen's first fetch finds no city
        waitUntil(() -> ReflectionHelpers.<Boolean>getStaticField(com.evrelin.main.service.WeatherHelper.class, "fetching"), 3000);
        w(() -> !ReflectionHelpers.<Boolean>getStaticField(com.evrelin.main.service.WeatherHelper.class, "fetching"));
        assertEquals("", texts(main.findViewById(R.id.linearlayout_main_weather)));
        click(main, R.id.linearlayout_main_weather);
        next(main, WeatherInfoActivity.class);
        w(() -> dialogText().contains("获取天气信息失败"));
    }

    @Test
    public void earthquakePanelAndList() throws Exception {
        MainActivity main = login();
        TextView panel = main.findViewById(R.id.textView_earthquake_info);
        w(() -> panel.getText().toString().contains("新疆阿克苏 5.2级"));
        EarthQuakeListActivity q = open(EarthQuakeListActivity.class);
        ListView list = q.findViewById(R.id.listView_earthquake);
        assertEquals(1, list.getAdapter().getCount()); // the last 7 days only
        assertTrue(row(list, 0).contains("新疆阿克苏"));
        fn(q);
        waitUntil(() -> false, 1500);
        assertEquals(1, list.getAdapter().getCount()); // a refresh adds only newer ones
    }

    /** An alarm raised at the platform as the dispatch console does. */
    static void raise(int type, String desc, String message) throws Exception {
        String json = "{\"Type\":" + type + ",\"TypeDesc\":\"" + desc + "\",\"Messsage\":\"" + message
                + "\",\"FireTime\":\"2026-01-02 03:04:05\",\"UserName\":\"李四\"}";
        com.evrelin.util.WebServiceRunTime.DoWebserviceMethod("http://www.vendor.example/IWebService/", com.evrelin.core.AppConfig.getPttServiceUrl(),
                "ReportWarnPacket", new String[]{"warnjson", "departid", "pid"}, new Object[]{json, "1", "2"});
    }

    static WeiLanAlarmListActivity openAlarms() throws Exception {
        MainActivity main = login();
        raise(1, "越界告警", "李四离开电子围栏");
        raise(2, "紧急求助", "李四请求支援");
        View flag = ((View) find(main.findViewById(R.id.mainbtnviewpager), "告警信息").getParent()).findViewById(R.id.imageViewflag);
        w(() -> flag.getVisibility() == View.VISIBLE && DBManager.getNewWeiLanAlarmCount() >= 2);
        waitUntil(() -> false, 500); // every copy stored
        tapMain(main, "告警信息");
        return next(main, WeiLanAlarmListActivity.class);
    }

    @Test
    public void deletingEveryListedAlarmKeepsOneThatCameLater() throws Exception {
        WeiLanAlarmListActivity l = openAlarms();
        ListView list = l.findViewById(R.id.listViewalarmlist);
        int listed = list.getAdapter().getCount();
        raise(2, "紧急求助", "李四再次请求支援");
        w(() -> { try { return DBManager.getWeiLanAlarm().size() > listed; } catch (Exception e) { return false; } });
        waitUntil(() -> false, 500); // every copy stored
        fn(l);
        ((CheckBox) l.findViewById(R.id.checkBoxalarmlistcheckall)).setChecked(true);
        click(l, R.id.buttonalarmlistdelete);
        confirm();
        assertFalse(DBManager.getWeiLanAlarm().isEmpty());
        for (com.evrelin.main.packet.WeiLanAlarmPacket a : DBManager.getWeiLanAlarm()) assertEquals("李四再次请求支援", a.getMessage());
        assertEquals(DBManager.getWeiLanAlarm().size(), list.getAdapter().getCount());
    }

    @Test
    public void nfcLockUnlocksThenRecordsClosing() throws Exception {
        login();
        AppDataStore.getDictItems().clear();
        android.animation.ValueAnimator.setDurationScale(0); // the lock icon's 2000 repeats end at once
        ActivityController<OpenLockActivity> ctl = Robolectric.buildActivity(OpenLockActivity.class).setup();
        ShadowLockNfcA.status = 0x01;
        ctl.newIntent(tagIntent(new byte[]{4}));
        w(() -> dialogText().contains("解锁成功"));
        ShadowLockNfcA.status = 0x04; // the user closes the gate
        ctl.newIntent(tagIntent(new byte[]{4}));
        w(() -> "栅闸门还原成功！！".equals(ShadowToast.getTextOfLatestToast()));
        fn(ctl.get());
        ListView list = next(ctl.get(), OpenLockHistoryActivity.class).findViewById(R.id.listview_openlockhistory);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(list, 0).contains("关锁") && row(list, 1).contains("开锁"));
    }

    @Test
    public void gsmrMenuShowsTwoLevels() {
        ExpandableListView list = (ExpandableListView) find(open(GSMRMenuActivity.class).getWindow().getDecorView(), ExpandableListView.class);
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 1);
        assertFalse(texts(list.getExpandableListAdapter().getChildView(0, 0, false, null, list)).isBlank());
    }

    @Test
    public void webButtonPageAndJsBridge() throws Exception {
        MainActivity main = login();
        tapMain(main, "值班信息");
        WebViewActivity w = next(main, WebViewActivity.class);
        WebView web = (WebView) find(w.getWindow().getDecorView(), WebView.class);
        String http = "http://127.0.0.1:" + server.getHttpPort();
        assertEquals(http + "/map/ditu.aspx?UId=1&DId=1&UA=1001", shadowOf(web).getLastLoadedUrl());
        WebViewActivity.JsBridge js = (WebViewActivity.JsBridge) shadowOf(web).getJavascriptInterface("android");
        for (String act : "1 CALL,2 SENDTO,7 IMChat,10 ViewVideo,13 PICK,14 SpeekingDialog,12 CAPTURE,8 WebView".split(",")) {
            String[] a = act.split(" ");
            js.action("2", "1002", a[0], "李四");
            Intent i = shadowOf(w).peekNextStartedActivity();
            String what = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
            assertTrue(a[0] + " " + what, what.contains(a[1]));
            if (!a[0].equals("8")) shadowOf(w).getNextStartedActivity();
        }
        WebView person = (WebView) find(next(w, WebViewActivity.class).getWindow().getDecorView(), WebView.class);
        assertEquals(http + "/map/ditu.aspx?phonenumber=1002", shadowOf(person).getLastLoadedUrl());
        js.action("", "", "15", "");
        File video = recordFor(w);
        w(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:uploadCallbackHandler"));
        Map<String, Object> up = server.getUploads().get(server.getUploads().size() - 1);
        assertEquals("javascript:uploadCallbackHandler('3','" + up.get("Path") + "')", shadowOf(web).getLastLoadedUrl());
        assertArrayEquals(java.nio.file.Files.readAllBytes(video.toPath()),
                java.nio.file.Files.readAllBytes(new File(server.getUploadDir(), (String) up.get("Path")).toPath()));
        js.action("", "", "9", "");
        scanned(w, "TAG-'9");
        assertEquals("javascript:scanCallbackHandler('TAG-\\'9')", shadowOf(web).getLastLoadedUrl());
        js.action("-1", "", "-1", "");
        assertTrue(w.isFinishing());
    }

    @Test
    public void barcodeScanDecodesAFrame() throws Exception {
        BarcodeScanActivity b = open(BarcodeScanActivity.class);
        SurfaceView sv = b.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        Camera camera = ReflectionHelpers.getField(com.evrelin.zxing.camera.CameraManager.init(b.getApplication()), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode("CH-0002", BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (x < 200 && y < 200 && qr.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        w(b::isFinishing);
        assertEquals("CH-0002", shadowOf(b).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void barcodeFlashLightsAgainWithOneTapAfterTheScreenComesBack() throws Exception {
        ActivityController<BarcodeScanActivity> c = Robolectric.buildActivity(BarcodeScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BarcodeScanActivity.class)).setup();
        BarcodeScanActivity b = c.get();
        SurfaceView sv = b.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        TextView flash = b.findViewById(R.id.flash_light_control);
        flash.performClick();
        Camera camera = ReflectionHelpers.getField(com.evrelin.zxing.camera.CameraManager.init(b.getApplication()), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // the screen goes away (the camera is closed) and comes back: one tap lights the flash again
        c.pause().resume();
        flash.performClick();
        camera = ReflectionHelpers.getField(com.evrelin.zxing.camera.CameraManager.init(b.getApplication()), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals("关闭闪光灯", flash.getText().toString());
    }

    @Test
    public void takePhotoBroadcastSavesAPhoto() throws Exception {
        MainActivity main = login();
        main.sendBroadcast(new Intent("cn.scqixiang.take.photo"));
        waitUntil(() -> false, 300);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), i.getComponent().getClassName());
        TakePhotoActivity t = Robolectric.buildActivity(TakePhotoActivity.class, i).setup().get();
        TextureView.SurfaceTextureListener surface = ((TextureView) t.findViewById(R.id.sv_surfaceview)).getSurfaceTextureListener();
        File dir = new File(com.evrelin.util.Util.getMyFileSaveBasePath() + "/ptttakephoto");
        surface.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 480); // no camera to set up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dir.exists() && Arrays.stream(dir.listFiles()).anyMatch(d -> d.list().length > 0));
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        surface.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 480);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the auto-photo delays
        w(() -> dir.exists() && Arrays.stream(dir.listFiles()).anyMatch(d -> d.list().length > 0));
        assertTrue(Arrays.stream(dir.listFiles()).anyMatch(d -> d.list()[0].startsWith("1001_")));
    }

    @Test
    public void patrolOpenedByATagChecksItOnce() throws Exception {
        login();
        openPatrol().finish();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        ((org.robolectric.shadows.ShadowNfcAdapter) org.robolectric.shadow.api.Shadow.extract(android.nfc.NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()))).setEnabled(true);
        Intent launch = tagIntent((byte) 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3).setClass(RuntimeEnvironment.getApplication(), PatrolPlanActivity.class);
        ActivityController<PatrolPlanActivity> ctl = Robolectric.buildActivity(PatrolPlanActivity.class, launch).setup();
        assertEquals("四号机房", shadowOf(ctl.get()).getNextStartedActivity().getStringExtra("PointName"));
        ctl.pause().stop().restart().start().resume(); // back from the point's media screen
        assertNull(shadowOf(ctl.get()).getNextStartedActivity());
    }

    @Test
    public void patrolSlotMatchingAndCounts() throws Exception {
        login();
        openPatrol().finish();
        ActivityController<PatrolPlanActivity> ctl = Robolectric.buildActivity(PatrolPlanActivity.class);
        PatrolPlanActivity p = ctl.setup().get();
        for (String code : new String[]{"TAG-9999", "TAG-0005"}) { // unknown; in a plan not scheduled today
            fn(p);
            scanned(p, code);
            assertEquals("无法识别的标签或不在当前巡逻任务范围内！", dialogText());
            assertNull(shadowOf(p).getNextStartedActivity());
        }
        ctl.newIntent(tagIntent((byte) 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3)); // NFC point by tag id
        Intent nfc = shadowOf(p).getNextStartedActivity();
        assertEquals("四号机房", nfc.getStringExtra("PointName"));
        for (int i = 0; i < 2; i++) { // the same point twice: counted once
            fn(p);
            scanned(p, "TAG-0003");
            Intent check = shadowOf(p).getNextStartedActivity();
            PatrolPointScanMediaActivity m = Robolectric.buildActivity(PatrolPointScanMediaActivity.class, check).setup().get();
            fn(m);
            shadowOf(p).receiveResult(check, Activity.RESULT_OK, new Intent());
        }
        w(() -> slots(p).contains("00:00 -- 23:59   (1/2)"));
        PatrolPlanActivity again = open(PatrolPlanActivity.class); // counts come back from the stored logs
        w(() -> slots(again).contains("00:00 -- 23:59   (1/2)") && slots(again).contains("(0/1)"));
    }

    static String clickable(Activity a, int... ids) {
        StringBuilder got = new StringBuilder();
        for (int b : ids) got.append(a.findViewById(b).isClickable() ? '1' : '0');
        return got.toString();
    }

    static void finishTasks() {
        for (MachineTask t; (t = MainServiceClient.getMachineToolTask()) != null; ) MainServiceClient.processMachineToolTask(t.id, 7, -1, "");
    }

    @Test
    public void machineTaskStepsEnabledByStatus() throws Exception {
        login();
        finishTasks();
        MachineTask t = new MachineTask();
        t.content = "巡道";
        t.uuid = "rules-" + System.nanoTime();
        int id = Integer.parseInt(MainServiceClient.saveMachineToolTask(t).Message);
        int[] buttons = {R.id.btnOutStore, R.id.btnInWangCommand, R.id.btnInWang, R.id.btnInStore, R.id.btnOutWangCommand, R.id.btnChuWang, R.id.btnFinish};
        String[] enabled = {"1000000", "0110000", "0110000", "0101000", "0100110", "0100110", "0100101"};
        for (int status = 0; status <= 7; status++) {
            if (status > 0) MainServiceClient.processMachineToolTask(id, status, 1, "");
            ActivityController<MachineToolListActivity> c = Robolectric.buildActivity(MachineToolListActivity.class).create();
            MachineToolListActivity l = c.get();
            assertEquals("before the task has loaded", "0000000", clickable(l, buttons)); // the main looper has not run the load's redraw
            c.start().postCreate(null).resume().visible();
            int s = status;
            w(() -> l.findViewById(s == 7 ? R.id.btnAdd : R.id.flcontent).isShown());
            assertEquals("status " + status, status == 7 ? "0000000" : enabled[status], clickable(l, buttons));
        }
    }

    @Test
    public void pushedAlarmsFlagListToggleDelete() throws Exception {
        WeiLanAlarmListActivity l = openAlarms();
        ListView list = l.findViewById(R.id.listViewalarmlist);
        assertEquals(0, rowWith(list, "紧急求助")); // newest first
        int pos = rowWith(list, "越界告警"), fence = (int) list.getAdapter().getItemId(pos), first = (int) list.getAdapter().getItemId(0);
        assertTrue(row(list, pos), row(list, pos).contains("01-02 03:04")); // the time the alarm was raised, not received
        list.performItemClick(null, pos, fence);
        WeiLanAlarmDetailActivity d = next(l, WeiLanAlarmDetailActivity.class);
        assertEquals("告警时间：2026-01-02 03:04:05 告警信息：李四离开电子围栏 标记为已处理",
                text(d, R.id.textViewwlad_time) + " " + text(d, R.id.textViewwlad_message) + " " + text(d, R.id.buttonwlad_chuli));
        click(d, R.id.buttonwlad_chuli);
        assertEquals("恢复为未处理 1", text(d, R.id.buttonwlad_chuli) + " " + DBManager.getWeiLanAlarm(fence).GetStatus());
        String seen = "";
        for (int mark : new int[]{R.id.buttonalarmlistyichuli, R.id.buttonalarmlistweichuli, R.id.buttonalarmlistdelete}) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, first); // check mode, the first selected
            click(l, mark);
            confirm();
            com.evrelin.main.packet.WeiLanAlarmPacket a = DBManager.getWeiLanAlarm(first);
            seen += a == null ? "x" : a.GetStatus();
        }
        assertEquals("10x1", seen + DBManager.getWeiLanAlarm(fence).GetStatus()); // processed, unprocessed, deleted; the rest kept
        fn(l);
        ((CheckBox) l.findViewById(R.id.checkBoxalarmlistcheckall)).setChecked(true);
        click(l, R.id.buttonalarmlistdelete);
        confirm();
        assertEquals(0, list.getAdapter().getCount() + DBManager.getWeiLanAlarm().size());
    }

    /** The NTAG I2C of a gate lock on the RF side: session registers and the SRAM mailbox (lock id, status, unlock). */
    @Implements(NfcA.class)
    public static class ShadowLockNfcA extends ShadowBasicTagTechnology {
        static byte status = 0x04;
        static byte[] reply;

        @Implementation protected int getTimeout() { return 300; }
        @Implementation protected void setTimeout(int t) { }

        @Implementation
        protected byte[] transceive(byte[] cmd) {
            if (cmd[0] == 0x30) // session registers: I2C side ready, an answer waiting in SRAM
                return new byte[]{0x40, 0, 0, 0, 0, 0, (byte) (reply == null ? 0 : 8), 0};
            if (cmd[0] == (byte) 0xA6) { // SRAM write of a packet 55 len cmd data sum AA
                byte[] id = {0x12, 0x34, 1, 0x56, 0x78, 9, 10, 11, 0, 7, 8, 9, 10, status, 0, 0, 0}; // lock id, random, status
                com.syrorel.smartlock.nfc.Ntag_I2C_Demo frame = new com.syrorel.smartlock.nfc.Ntag_I2C_Demo(null, null);
                reply = Arrays.copyOf(cmd[5] == 2 ? frame.makePacket((byte) 0x82, new byte[1]) : frame.makePacket((byte) 0x81, id), 64);
                return new byte[]{0x0A}; // answers carry command | 0x80
            }
            byte[] r = reply; // SRAM read
            reply = null;
            return r;
        }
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
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
