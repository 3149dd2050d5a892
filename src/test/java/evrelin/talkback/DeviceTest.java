package evrelin.talkback;

import static cn.com.torromex.msk.conf.ERROR_CODE.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.evrelin.PttInterface;
import com.evrelin.core.AppConfig;
import com.evrelin.core.activity.SpeekingDialogActivity;
import com.evrelin.main.activity.AudioRecordActivity;
import com.evrelin.main.activity.ChangePasswordActivity;
import com.evrelin.main.activity.LoginActivity;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.main.activity.SearchPersonActivity;
import com.evrelin.main.activity.SettingActivity;
import com.evrelin.main.activity.TakePhotoActivity;
import com.evrelin.main.activity.WebViewActivity;
import com.evrelin.main.support.broadcast.HardwareBtnBroadcastReceiver;
import com.evrelin.main.support.device.vivo.VivoService;
import com.evrelin.main.support.device2.FeatureFlags;
import com.evrelin.main.support.device2.PubPreferences;
import com.evrelin.media.activity.VedioUploadActivity;
import com.evrelin.main.support.PersonRegistry;
import com.evrelin.main.util.DBManager;
import com.facebook.react.bridge.Callback;
import com.talrator.extsdk.DeviceController;
import com.facebook.react.bridge.ReactApplicationContext;

import cn.com.torromex.msk.api.CAModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import pttserver.PttServer;

/** The app's edges: keys, power, restart, settings, upgrade, recorder, vendor hooks, SDK facade, CA module. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private PttServer server;
    private Application app;
    private PeerClient peer;
    private static final String DOWN = "cn.scqixiang.ptt.down", UP = "cn.scqixiang.ptt.up";

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        app = RuntimeEnvironment.getApplication();
        AppConfig.saveCredentials("", "");
    }

    @After
    public void tearDown() throws Exception {
        AppRun.logout();
        if (peer != null) peer.close();
        FeatureFlags.adaptCtChat = false;
        HardwareBtnBroadcastReceiver.ignoreKeys = false;
        AppConfig.setUseVolumeUpKeyForPtt(true);
        server.getUser("1001").password = "123456";
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    /** The broadcasts that the given key broadcast makes the app send. */
    private String sent(String action) {
        return sent(new Intent(action));
    }

    private String sent(Intent key) {
        Shadows.shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(key);
        ShadowLooper.idleMainLooper();
        List<String> out = broadcasts();
        out.remove(key.getAction());
        out.removeIf(a -> a.startsWith("com.qxtx."));
        return String.join(",", out);
    }

    /** Waits until the server gives group 1's floor to the account, or to nobody. */
    private void awaitFloor(String account) throws InterruptedException {
        assertTrue(AppRun.waitUntil(() -> String.valueOf(account).equals(server.getFloorHolder(1) == null ? "null"
                : server.getFloorHolder(1).account), 10000));
    }

    /** 1001 logs in with 1002 online in group 1, so that 1001 may talk. */
    private void loginWithPeerOnline() throws Exception {
        peer = new PeerClient(server.getTcpPort(), "1002", "123456");
        AppRun.loginToMain("1001", "123456");
        assertTrue(AppRun.waitUntil(() -> PersonRegistry.getInstance().getCurrentId() > 1, 10000));
    }

    /** The next started activity's intent, of the given class. */
    private Intent started(Class<?> type) {
        Intent i = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }

    private static Intent headset(String command, int type) {
        return new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[]{command, type});
    }

    /** The main screen's function button of that title, paging to it. */
    private static View mainButton(MainActivity main, String title) {
        ViewPager pager = main.findViewById(R.id.mainbtnviewpager);
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            pager.setCurrentItem(p, false);
            ShadowLooper.idleMainLooper();
            ArrayList<View> found = new ArrayList<>();
            pager.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return (View) found.get(0).getParent();
        }
        throw new AssertionError("no button " + title);
    }

    // ---- 1. hardware keys and function broadcasts
    @Test
    public void hardwareKeysTalkAndOpenFunctionScreens() throws Exception {
        loginWithPeerOnline();
        broadcast("com.android.cusKey.ptt.down");
        awaitFloor("1001");
        broadcast("com.android.cusKey.ptt.up");
        awaitFloor(null);

        Shadows.shadowOf(app).clearNextStartedActivities();
        broadcast("com.android.cusKey.capture.down");
        assertTrue(started(TakePhotoActivity.class).getBooleanExtra("auto-photo", false));
        broadcast("com.android.cusKey.video.down");
        assertTrue(started(VedioUploadActivity.class).getBooleanExtra("AutoStartRecord", false));
        broadcast("com.android.cusKey.audio.down");
        Intent audio = started(AudioRecordActivity.class);
        ActivityController<AudioRecordActivity> recorder =
                Robolectric.buildActivity(AudioRecordActivity.class, audio).setup();
        assertEquals("停止录音", ((Button) recorder.get().findViewById(R.id.buttonrecord)).getText().toString());
        broadcast("com.android.cusKey.audio.down");
        assertTrue(recorder.get().isFinishing());
        recorder.pause().stop().destroy();
        broadcast("com.android.cusKey.video.longPress");
        // the call goes out to the command center, which the server finds offline
        assertTrue(AppRun.waitUntil(() -> dialogSays("对方不在线"), 10000));
    }

    /** Which key broadcast becomes which app action, under the volume-key and adaptation switches. */
    @Test
    public void keyMappingRules() throws Exception {
        MainActivity main = AppRun.loginToMain("1001", "123456");
        assertEquals(DOWN, sent(new Intent("android.intent.action.ACTION_PTTKEY_PRESS").putExtra("state", "down")));
        assertEquals(UP, sent(new Intent("android.intent.action.ACTION_PTTKEY_PRESS").putExtra("state", "up")));
        assertEquals(DOWN, sent(new Intent("com.android.action.OPEN_PTT_APPLICATION").putExtra("fromPttDown", true)));
        assertEquals(DOWN, sent(headset("TALK", 1)));
        assertEquals(UP, sent(headset("TALK", 0)));
        assertEquals("cn.scqixiang.sos.down", sent(headset("SOS", 1)));
        assertEquals("", sent(headset("SOS", 0)));
        assertEquals("cn.scqixiang.video.call.console", sent("com.android.cusKey.video.longPress"));
        // vivo PTT key: off with the volume-key switch; with CT chat adaptation, the system PTT action
        AppConfig.setUseVolumeUpKeyForPtt(false);
        assertEquals("", sent("vivo.custom.action.PTT.down"));
        AppConfig.setUseVolumeUpKeyForPtt(true);
        assertEquals(DOWN, sent("vivo.custom.action.PTT.down"));
        FeatureFlags.adaptCtChat = true;
        assertEquals("android.intent.action.PTT.up", sent("vivo.custom.action.PTT.up"));
        assertEquals("", sent("com.android.cusKey.ptt.down"));
        FeatureFlags.adaptCtChat = false;
        AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        broadcast("com.android.cusKey.upward.down");
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        broadcast("com.android.cusKey.downward.down");
        broadcast("com.android.cusKey.downward.down");
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        HardwareBtnBroadcastReceiver.ignoreKeys = true;
        assertEquals("", sent("com.android.cusKey.ptt.down"));
    }

    // ---- 2. power and screen events
    @Test
    public void powerEventsAreLogged() throws Exception {
        AppRun.loginToMain("1001", "123456");
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        broadcast(Intent.ACTION_POWER_CONNECTED);
        broadcast(Intent.ACTION_SHUTDOWN);
        assertTrue(logs(), logs().matches("(?s).*Power:lel 15.*Power:Power Connected\\..*Power:Power SHUTDOWN\\..*"));
    }

    /** Presses OK on the newest dialog; its listener runs from the main looper. */
    private static void clickDialogOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean dialogSays(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && Shadows.shadowOf(d).getMessage().toString().contains(text);
    }

    /** The version check has had its answer. */
    private static boolean checked() {
        return logs().contains("Get NewVerson") || logs().contains("Get No NewVerson");
    }

    private static String logs() {
        return ShadowLog.getLogsForTag("evrelin").stream().map(i -> i.msg).collect(Collectors.joining("\n"));
    }

    // ---- 3. restart broadcast
    @Test
    public void restartBroadcastOpensTheLauncher() {
        app.sendBroadcast(new Intent("com.evrelin.restartapp").putExtra("autologin", true));
        ShadowLooper.idleMainLooper();
        started(LoginActivity.class);
    }

    // ---- 4. settings, password change, logout
    @Test
    public void settingsSaveSwitchesKeysAndChangePassword() throws Exception {
        MainActivity main = AppRun.loginToMain("1001", "123456");
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.getItem(0));
        SettingActivity setting = AppRun.next(main, SettingActivity.class);
        String keyDown = AppConfig.getPttKeyDown(), keyUp = AppConfig.getPttKeyUp();
        boolean volumeKey = AppConfig.isUseVolumeUpKeyForPtt();
        setting.findViewById(R.id.switchlocationreport).performClick();
        assertEquals("false", AppConfig.getConfigString("locationreportenable", "true"));
        assertEquals("已禁用定位上报", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.switchusevolumeupkeyforptt).performClick();
        assertEquals(!volumeKey, AppConfig.isUseVolumeUpKeyForPtt());
        assertEquals("设置成功！", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.switchCtChat).performClick();
        assertTrue(FeatureFlags.adaptCtChat);
        ((EditText) setting.findViewById(R.id.editTextpttkeydown)).setText(" my.ptt.down ");
        setting.findViewById(R.id.buttonsettingsave).performClick();
        assertEquals("my.ptt.down", AppConfig.getPttKeyDown());
        AppConfig.saveConfigValues(new String[]{"locationreportenable"}, new String[]{"true"});
        PubPreferences.putBoolean(app, "adp-ctchat", false);
        AppConfig.savePttKeys(keyDown, keyUp);
        setting.findViewById(R.id.buttonSearchPerson).performClick();
        started(SearchPersonActivity.class);

        setting.findViewById(R.id.button_setting_changepassword).performClick();
        ChangePasswordActivity change = AppRun.next(setting, ChangePasswordActivity.class);
        fillPasswords(change, "bad", "654321", "654321");
        assertTrue(AppRun.waitUntil(() -> "原密码错误！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        fillPasswords(change, "123456", "654321", "654320");
        assertEquals("两次输入的新密码不一致！", ShadowToast.getTextOfLatestToast());
        fillPasswords(change, "123456", "654321", "654321");
        assertTrue(AppRun.waitUntil(change::isFinishing, 10000));
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("654321", server.getUser("1001").password);
        setting.onBackPressed();
        assertTrue(setting.isFinishing());
        main.onOptionsItemSelected(menu.getItem(1));
        clickDialogOk();
        assertTrue(main.isFinishing());
    }

    private static void fillPasswords(Activity a, String old, String new1, String new2) {
        ((EditText) a.findViewById(R.id.editTextoldpassword)).setText(old);
        ((EditText) a.findViewById(R.id.editTextnewpassword)).setText(new1);
        ((EditText) a.findViewById(R.id.editTextnewpassword2)).setText(new2);
        a.findViewById(R.id.buttonok).performClick();
    }

    // ---- 5. version upgrade
    /** A server whose data file offers the given version, with its APK file. */
    private static PttServer offering(String code, byte[] apk) throws Exception {
        File dir = Files.createTempDirectory("upgrade").toFile();
        new File(dir, "apk").mkdirs();
        Files.write(new File(dir, "apk/talkback_" + code + ".apk").toPath(), apk);
        String data = new String(Files.readAllBytes(new File("stubs/server/pttserver-data.txt").toPath()), StandardCharsets.UTF_8)
                .replace("[version]\n", "[version]\n" + code + "|" + apk.length + "|新版本|0|{http}/apk/talkback_" + code + ".apk\n");
        Files.write(new File(dir, "data.txt").toPath(), data.getBytes(StandardCharsets.UTF_8));
        PttServer s = new PttServer(dir + "/data.txt");
        s.start();
        return s;
    }

    @Test
    public void newerVersionIsDownloadedFromTheServerAndInstalled() throws Exception {
        byte[] apk = "talkback 1.5 package".getBytes(StandardCharsets.UTF_8);
        PttServer own = offering("1.5", apk);
        try {
            AppRun.pointAt(own.getTcpPort(), own.getHttpPort());
            MainActivity main = AppRun.loginToMain("1001", "123456");
            assertTrue(AppRun.waitUntil(() -> dialogSays("V1.5"), 10000));
            clickDialogOk();
            assertTrue(AppRun.waitUntil(() -> dialogSays("下载成功"), 10000));
            clickDialogOk();
            Intent install = Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", install.getAction() + " " + install.getType());
            assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
        } finally {
            AppRun.logout();
            own.stop();
        }
    }

    /** The hourly check asks again: only a version above the app's 1.0 is offered. */
    @Test
    public void upgradeComparison() throws Exception {
        ShadowLog.clear();
        AppRun.loginToMain("1001", "123456");
        assertTrue(AppRun.waitUntil(DeviceTest::checked, 10000));
        assertTrue(Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()
                .stream().anyMatch(a -> a.getIntervalMs() == 3600000));
        for (String code : new String[]{"1.0", "0.9", "1.01"}) {
            PttServer own = offering(code, new byte[]{1});
            try {
                AppRun.pointAt(own.getTcpPort(), own.getHttpPort());
                ShadowDialog.reset();
                ShadowLog.clear();
                broadcast("evrelin.talkback.AlarmBroadcastCheckNewVersonReceiver");
                assertTrue(AppRun.waitUntil(DeviceTest::checked, 10000));
                AppRun.waitUntil(() -> false, 200);
                assertEquals(code, code.equals("1.01"), ShadowAlertDialog.getLatestAlertDialog() != null);
            } finally {
                own.stop();
            }
        }
    }

    // ---- 6. audio recorder
    @Test
    public void audioRecorderRecordsListsPlaysAndDeletes() throws Exception {
        MainActivity main = AppRun.loginToMain("1001", "123456");
        View flag = mainButton(main, "录音").findViewById(R.id.imageViewflag);
        ((View) flag.getParent()).findViewById(R.id.imageButtonaction).performClick();
        ActivityController<AudioRecordActivity> screen =
                Robolectric.buildActivity(AudioRecordActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        AudioRecordActivity rec = screen.get();
        ListView list = rec.findViewById(R.id.listViewaudiorecord);
        Button record = rec.findViewById(R.id.buttonrecord);
        int before = list.getAdapter().getCount();
        record.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("停止录音 " + View.VISIBLE, record.getText() + " " + flag.getVisibility());
        record.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("开始录音 " + View.GONE, record.getText() + " " + flag.getVisibility());
        assertEquals(before + 1, list.getAdapter().getCount());
        String path = DBManager.getAudioRecord().get(0).getAuthor();
        assertTrue(path, path.endsWith(".amr"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.performItemClick(null, 0, 0);
        assertTrue(AppRun.texts(rec.getWindow().getDecorView()).contains("正在播放："));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        clickDialogOk();
        assertEquals(before, list.getAdapter().getCount());
        screen.pause().stop().destroy();
    }

    // ---- 7. speaking dialog, opened by a web page's "14" (录音) action
    @Test
    public void speakingDialogRecordsUntilEnded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("WebUri", "http://127.0.0.1:1/")).setup().get();
        Object bridge = Shadows.shadowOf((WebView) web.findViewById(R.id.webView_grouplocation)).getJavascriptInterface("android");
        bridge.getClass().getMethod("action", String.class, String.class, String.class, String.class).invoke(bridge, "", "", "14", "");
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(web).getNextStartedActivityForResult();
        assertEquals(4, asked.requestCode);
        SpeekingDialogActivity dialog = Robolectric.buildActivity(SpeekingDialogActivity.class, asked.intent).setup().get();
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.buttonendspeeking).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(dialog).getResultCode());
        String file = Shadows.shadowOf(dialog).getResultIntent().getStringExtra("audiofileurl");
        assertTrue(file, file.contains("/pttremarkaudio/") && file.endsWith(".amr"));
    }

    // ---- 8. vendor device hooks
    @Test
    public void vivoKeyServiceTalksAndB5LightsAnswer() throws Exception {
        loginWithPeerOnline();
        Messenger vivo = new Messenger(Robolectric.buildService(VivoService.class).create().get().onBind(new Intent()));
        vivo.send(Message.obtain(null, 1000));
        awaitFloor("1001");
        vivo.send(Message.obtain(null, 1001));
        awaitFloor(null);
        // B5 lights over the device library (no such hardware here: it answers -1)
        assertEquals(-1, new DeviceController().setDeviceStatus(DeviceController.DeviceType.RED_LED, DeviceController.DeviceStatus.ON));
    }

    // ---- 9. SDK facade
    @Test
    public void sdkFacadeLogsOnAndOut() throws Exception {
        List<String> events = new ArrayList<>();
        PttInterface.OnLogonSuccessListener listener = new PttInterface.OnLogonSuccessListener() {
            public void onLogonSuccess() { events.add("ok"); }

            public void onLogonFailed(int errorCode, String errorDesc) { events.add("failed " + errorDesc); }
        };
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PttInterface.init(host);
        PttInterface.logon(host, "1001", "bad", listener);
        assertTrue(AppRun.waitUntil(() -> !events.isEmpty(), 20000));
        assertTrue(events.toString(), events.get(0).startsWith("failed"));
        Shadows.shadowOf(app).clearBroadcastIntents();
        PttInterface.logon(host, "1001", "123456", listener);
        assertTrue(AppRun.waitUntil(() -> events.size() > 1, 20000));
        assertEquals("ok", events.get(1));
        assertTrue(PttInterface.isLoginSuccess());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        assertTrue(AppRun.waitUntil(() -> broadcasts().contains(PttInterface.BROADCAST_ACTION_ACTIVATE_TG_FINISH), 20000));
        assertTrue(broadcasts().contains(PttInterface.BROADCAST_ACTION_LAUNCH_FINISH));
        assertTrue(PttInterface.getInstance().clickBackBtn());
        PttInterface.logout();
        assertFalse(PttInterface.isLoginSuccess());
        assertTrue(main.isFinishing());
    }

    private List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) out.add(i.getAction());
        return out;
    }

    // ---- 10. CA module, called as the React host calls it
    @Test
    public void caModuleAnswersEachCallThroughItsCallbacks() {
        CAModule ca = new CAModule(new ReactApplicationContext(app));
        List<Object> ok = new ArrayList<>(), err = new ArrayList<>();
        Callback okCb = args -> ok.add(args[0]), errCb = args -> err.add(args[0]);
        assertEquals("CA", ca.getName());
        ca.register("u", "p", "企业", "13800138000", "a@b.c", okCb, errCb);
        ca.init("client", "secret", "app", "appsecret", "http://127.0.0.1:1/ca");
        ca.getVersion(okCb);
        ca.register("u", "p", "企业", "1380013800a", "a@b.c", okCb, errCb);
        ca.register("u", "p", "企业", "13800138000", "a@b.c", okCb, errCb);
        ca.applyCert("1", "企业", "13800138000", "组织", "110", "u", "p", okCb, errCb);
        ca.sign("u", "p", "abc", okCb, errCb);
        ca.signP7("u", "p", "abc", okCb, errCb);
        ca.queryCert("u", okCb, errCb);
        ca.checkKeypair("u", okCb, errCb);
        ca.checkUserIsRegister("u", okCb, errCb);
        // no key store and no CA here: each call is refused through its error callback; no key pair is a "0" answer
        assertEquals(Arrays.asList(INIT_ERROR, PARAM_ERROR, REGISTER_ERROR_CODE,
                KEY_GENERATOR_ERROR_CODE, OTHER_CODE, KEY_EXIST_ERROR_CODE, OTHER_CODE,
                CHECK_USER_REGISTER_ERROR_CODE), err);
        assertEquals(0, ok.get(1));
        assertEquals(2, ok.size());
    }
}
