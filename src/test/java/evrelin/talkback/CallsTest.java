package evrelin.talkback;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelin.main.activity.MainActivity;
import com.evrelin.main.activity.SearchPersonActivity;
import com.evrelin.main.activity.VideoAlertActivity;
import com.evrelin.main.activity.VideoMonitorActivity;
import com.evrelin.main.activity.VideoPushActivity;
import com.evrelin.main.support.media.rtc.video.util.rotationutil.RotateUtil;
import com.evrelin.media.VideoChatConfig;
import com.evrelin.media.activity.IpCallActivity;
import com.evrelin.media.activity.LiveCameraUploadActivity;
import com.evrelin.media.activity.VideoChatActivity2;
import com.evrelin.media.activity.VideoChatActivity3;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import pttserver.PttServer;

/** Calls and live video between the app (1001) and a PeerClient through the server: 1002, or the console 10000. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static final String PUSH = "PushVideoToCommandCenter_Method";
    private PttServer server;
    private PeerClient peer;
    private MainActivity main;
    private final List<ActivityController<?>> opened = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() throws Exception {
        // The screens opened close, and with them their packet handlers.
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                close(c);
            }
        }
        peer.close();
        server.setSetting(PUSH, null);
        server.setSetting("VideoCallType", "1");
        VideoChatConfig.setVideoChatting(false);
        com.evrelin.core.SessionState.getInstance().setReady(false);
        AppRun.logout();
    }

    /** Logs 1001 in with the server's settings (key, value pairs), and the account as the PeerClient. */
    private void login(String account, String... settings) throws Exception {
        for (int i = 0; i < settings.length; i += 2) {
            server.setSetting(settings[i], settings[i + 1]);
        }
        main = AppRun.loginToMain("1001", "123456");
        peer = new PeerClient(server.getTcpPort(), account, "123456");
        assertTrue(AppRun.waitUntil(() -> server.getUser(account).isOnline(), 10000));
    }

    /** The next JSON packet of the class that the peer receives. */
    private JSONObject peerGets(String cls) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            AppRun.waitUntil(() -> false, 20);
            PeerClient.Frame f = peer.next(0x12, 100);
            if (f != null && f.text().contains("\"Class\":\"" + cls + "\"")) {
                return new JSONObject(f.text());
            }
        }
        throw new AssertionError("peer got no " + cls);
    }

    private void peerSends(String cls, Object... kv) throws Exception {
        JSONObject o = new JSONObject().put("Class", cls);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        peer.sendJson(o.toString());
    }

    private void peerAnswers(String called, int type, int answer, String channel) throws Exception {
        peerSends("CallResponsePacket", "CallerId", "1001", "CalledId", called, "CallType", type, "AnswerType", answer, "ChannelName", channel);
    }

    /** 李四 (1002) calls 1001 on the channel 2-1. */
    private void peerCalls(int type) throws Exception {
        peerSends("CallRequestPacket", "CallerId", "1002", "CallerName", "李四", "CalledId", "1001", "CallType", type, "ChannelName", "2-1");
    }

    private void peerAnswersVideo(String from, int action, Object... more) throws Exception {
        peerSends("RequestVideoResponsePacket", cat(new Object[] {"FromUser", from, "ToUser", "1001", "Action", action}, more));
    }

    private void peerAsksVideo(int action, Object... more) throws Exception {
        peerSends("RequestVideoPacket", cat(new Object[] {"FromUser", "1002", "FromUserName", "李四", "ToUser", "1001", "Action", action}, more));
    }

    private static Object[] cat(Object[] a, Object[] b) {
        return java.util.stream.Stream.concat(java.util.Arrays.stream(a), java.util.Arrays.stream(b)).toArray();
    }

    /** Finds 1002 on the search screen (设置 → 查找人员) and taps the action of its person dialog. */
    private SearchPersonActivity personAction(String label) throws Exception {
        ActivityController<SearchPersonActivity> screen = Robolectric.buildActivity(SearchPersonActivity.class,
                new Intent(main, SearchPersonActivity.class)).setup();
        opened.add(screen);
        SearchPersonActivity search = screen.get();
        ((TextView) search.findViewById(R.id.textview_pinyinsearch)).setText("1002");
        search.findViewById(R.id.btnSearch).performClick();
        ListView list = search.findViewById(R.id.listViewgroupperson_list);
        assertTrue(AppRun.waitUntil(() -> list.getAdapter().getCount() > 0, 10000));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) find(dialog.getWindow().getDecorView(), label).getParent()).getChildAt(0).performClick();
        return search;
    }

    /** Taps the main screen's 指挥中心 button and then the media choice with the label. */
    private void commandCentre(String choice) throws Exception {
        View item = find(main.getWindow().getDecorView(), "指挥中心");
        while (find(item, v -> v instanceof android.widget.ImageButton) == null) {
            item = (View) item.getParent();
        }
        find(item, v -> v instanceof android.widget.ImageButton).performClick();
        ListView list = dialogSaying(choice).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (choice.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    private static View find(View v, String text) {
        return find(v, x -> x instanceof TextView && ((TextView) x).getText().toString().contains(text));
    }

    private static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), wanted);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private static AlertDialog dialogSaying(String text) throws InterruptedException {
        Predicate<Dialog> p = d -> d instanceof AlertDialog && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
        assertTrue("no dialog: " + text, AppRun.waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(p), 10000));
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(p).findFirst().get();
    }

    private static void press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        AppRun.waitUntil(() -> false, 50);
    }

    /** Brings up the activity of the type that from started. */
    private <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) throws Exception {
        Intent[] next = new Intent[1];
        assertTrue("not started: " + type.getSimpleName(), AppRun.waitUntil(() -> {
            Intent i = Shadows.shadowOf(from).getNextStartedActivity();
            if (i != null && type.getName().equals(i.getComponent().getClassName())) {
                next[0] = i;
            }
            return next[0] != null;
        }, 10000));
        ActivityController<T> c = Robolectric.buildActivity(type, next[0]).setup();
        opened.add(c);
        return c;
    }

    /** Leaves the screen as the user does. */
    private static void close(ActivityController<?> screen) {
        screen.pause().stop().destroy();
    }

    /** Whether the camera upload's view floats above the app. */
    private static boolean floatingShown() {
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return views.stream().anyMatch(v -> v.getClass() == android.widget.FrameLayout.class);
    }

    private static boolean logged(String text) {
        return org.robolectric.shadows.ShadowLog.getLogsForTag("evrelin").stream().anyMatch(l -> l.msg.startsWith(text));
    }

    @Test
    public void voiceCallOutAndPeerHangUp() throws Exception {
        login("1002");
        personAction("语音通话");
        JSONObject req = peerGets("CallRequestPacket");
        String ch = req.getString("ChannelName");
        assertEquals(1, req.getInt("CallType"));
        dialogSaying("正在呼叫[李四]...");
        peerAnswers("1002", 1, 0, ch);
        IpCallActivity call = started(main, IpCallActivity.class).get();
        assertTrue(AppRun.texts(call.getWindow().getDecorView()).contains("李四"));
        peerSends("CallReleasePacket", "CallerId", "1002", "CalledId", "1001", "CallType", 1, "ChannelName", ch);
        press(dialogSaying("对方挂机，通话结束！"), BUTTON_POSITIVE);
        assertTrue(call.isFinishing());
    }

    @Test
    public void voiceCallInAcceptedAndHungUp() throws Exception {
        login("1002");
        peerCalls(1);
        press(dialogSaying("向您发起了电话呼叫"), BUTTON_POSITIVE);
        assertEquals(0, peerGets("CallResponsePacket").getInt("AnswerType"));
        ActivityController<IpCallActivity> call = started(main, IpCallActivity.class);
        call.get().findViewById(R.id.imageButton_ipcall_hangup).performClick();
        assertTrue(call.get().isFinishing());
        close(call);
        assertEquals("2-1", peerGets("CallReleasePacket").getString("ChannelName"));
        assertFalse(VideoChatConfig.isVideoChatting());
    }

    @Test
    public void videoChatOutAccepted() throws Exception {
        login("1002");
        SearchPersonActivity search = personAction("视频通话");
        JSONObject req = peerGets("VideoChatRequestPacket");
        assertEquals("1-2", req.getString("ChannelName"));
        peerSends("VCRResultPacket", "Result", 0, "FromUserAccount", "1002", "ToUserAccount", "1001");
        ActivityController<VideoChatActivity2> chat = started(search, VideoChatActivity2.class);
        assertTrue(AppRun.texts(chat.get().getWindow().getDecorView()).contains("与[李四]视频通话中"));
        close(chat);
        assertEquals("1002", peerGets("VideoChatCancelPacket").getString("ToUserAccount"));
        assertEquals(3, peerGets("CallReleasePacket").getInt("CallType"));
    }

    @Test
    public void videoChatOutTimedOutIsCancelledAndALateAcceptIgnored() throws Exception {
        login("1002");
        SearchPersonActivity search = personAction("视频通话");
        peerGets("VideoChatRequestPacket");
        AlertDialog wait = dialogSaying("正在呼叫[李四]");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertFalse(wait.isShowing());
        assertEquals("1002", peerGets("VideoChatCancelPacket").getString("ToUserAccount"));
        assertFalse(VideoChatConfig.isVideoChatting());
        peerSends("VCRResultPacket", "Result", 0, "FromUserAccount", "1002", "ToUserAccount", "1001");
        assertFalse(AppRun.waitUntil(() -> Shadows.shadowOf(search).peekNextStartedActivity() != null, 3000));
    }

    @Test
    public void videoChatInAccepted() throws Exception {
        login("1002");
        peerSends("VideoChatRequestPacket", "ChannelName", "2-1", "FromUserName", "李四", "FromUserAccount", "1002",
                "FromUserID", 2, "ToUserAccount", "1001");
        press(dialogSaying("邀请您视频通话"), BUTTON_POSITIVE);
        assertEquals(0, peerGets("VCRResultPacket").getInt("Result"));
        VideoChatActivity2 chat = started(main, VideoChatActivity2.class).get();
        assertEquals(1, chat.getIntent().getIntExtra("VideoType", 0));
        assertEquals("2-1", chat.getIntent().getStringExtra("ChannelName"));
        peerSends("VideoChatCancelPacket", "FromUserAccount", "1002", "FromUserID", 2, "ToUserAccount", "1001");
        press(dialogSaying("对方退出视频通话！"), BUTTON_NEGATIVE);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void videoMonitorWithoutAndWithPush() throws Exception {
        login("1002");
        SearchPersonActivity search = personAction("视频监控");
        JSONObject req = peerGets("RequestUploadVideoPacket");
        peerSends("RUVResultPacket", "FromUser", "1002", "ToUser", "1001", "ResultCode", 0, "ChannelName", req.getString("ChannelName"));
        ActivityController<VideoChatActivity2> watch = started(search, VideoChatActivity2.class);
        assertTrue(AppRun.texts(watch.get().getWindow().getDecorView()).contains("[李四]的实时视频"));
        close(watch);
        assertEquals("1002", peerGets("RequestStopUploadVideoPacket").getString("ToUser"));
        AppRun.logout();

        login("1002", PUSH, "1");
        search = personAction("视频监控");
        assertEquals(0, peerGets("RequestVideoPacket").getInt("Action"));
        String url = "rtsp://127.0.0.1:554/0_2_1.sdp";
        peerAnswersVideo("1002", 0, "Result", true, "Message", "李四", "DarwinServerPushVideoURL", url);
        VideoMonitorActivity monitor = started(search, VideoMonitorActivity.class).get();
        assertEquals(url, monitor.getIntent().getStringExtra("url"));
        assertTrue(AppRun.texts(monitor.getWindow().getDecorView()).contains("视频监控: 李四"));
    }

    @Test
    public void watchRequestUploadsCameraUntilStopped() throws Exception {
        login("1002");
        peerSends("RequestUploadVideoPacket", "RequestUser", "1002", "RequestUserID", 2, "ToUser", "1001", "ChannelName", "2-1");
        assertEquals(0, peerGets("RUVResultPacket").getInt("ResultCode"));
        assertTrue(AppRun.waitUntil(CallsTest::floatingShown, 5000));
        peerSends("RequestUploadVideoPacket", "RequestUser", "1002", "RequestUserID", 2, "ToUser", "1001", "ChannelName", "2-1");
        assertEquals(4, peerGets("RUVResultPacket").getInt("ResultCode"));
        peerSends("RequestStopUploadVideoPacket", "RequestUser", "1002", "RequestUserID", 2, "ToUser", "1001");
        dialogSaying("对方挂断视频回传！");
        assertFalse(floatingShown());
        assertFalse(VideoChatConfig.isVideoChatting());
    }

    @Test
    public void monitorRequestAnsweredOverEngineOrRtspPush() throws Exception {
        login("1002");
        peerAsksVideo(0);
        JSONObject answer = peerGets("RequestVideoResponsePacket");
        assertTrue(answer.getBoolean("Result"));
        ActivityController<VideoChatActivity3> upload = started(main, VideoChatActivity3.class);
        assertEquals(0, upload.get().getIntent().getIntExtra("VideoActionType", -1));
        upload.get().findViewById(R.id.imageButton_stop).performClick();
        assertEquals(6, peerGets("RequestVideoResponsePacket").getInt("Action"));
        close(upload);
        AppRun.logout();

        login("1002", PUSH, "1");
        peerAsksVideo(0);
        answer = peerGets("RequestVideoResponsePacket");
        assertTrue(answer.getBoolean("Result"));
        assertTrue(answer.getString("DarwinServerPushVideoURL").startsWith("rtsp://127.0.0.1:554/0_1_"));
        close(started(main, VideoPushActivity.class));
        assertEquals(6, peerGets("RequestVideoResponsePacket").getInt("Action"));
    }

    @Test
    public void cameraRequestUploadsUntilReleased() throws Exception {
        login("1002");
        peerCalls(2);
        press(dialogSaying("要求调用你的摄像头"), BUTTON_POSITIVE);
        assertEquals(0, peerGets("CallResponsePacket").getInt("AnswerType"));
        assertTrue(AppRun.waitUntil(CallsTest::floatingShown, 5000));
        peerSends("CallReleasePacket", "CallerId", "1002", "CalledId", "1001", "CallType", 2, "ChannelName", "2-1");
        dialogSaying("对方挂断视频回传！");
        assertFalse(floatingShown());
        assertFalse(VideoChatConfig.isVideoChatting());

        // With a USB camera plugged in the upload runs full screen instead; closing it releases the requester.
        AppRun.attachUsbCamera();
        peerCalls(2);
        press(dialogSaying("要求调用你的摄像头"), BUTTON_POSITIVE);
        ActivityController<LiveCameraUploadActivity> live = started(main, LiveCameraUploadActivity.class);
        live.get().findViewById(R.id.imageButtonclose).performClick();
        assertEquals("1002", peerGets("CallReleasePacket").getString("CalledId"));
        assertTrue(live.get().isFinishing());

        // Leaving it with back does the same.
        peerCalls(2);
        press(dialogSaying("要求调用你的摄像头"), BUTTON_POSITIVE);
        ActivityController<LiveCameraUploadActivity> back = started(main, LiveCameraUploadActivity.class);
        back.get().onBackPressed();
        close(back);
        assertEquals("1002", peerGets("CallReleasePacket").getString("CalledId"));
        assertFalse(VideoChatConfig.isVideoChatting());
    }

    @Test
    public void commandCentreVideoAlertAndPush() throws Exception {
        login("10000", PUSH, "1", "VideoCallType", "0");
        commandCentre("视频回传");
        ActivityController<VideoAlertActivity> alert = started(main, VideoAlertActivity.class);
        JSONObject req = peerGets("RequestVideoPacket");
        assertEquals(2, req.getInt("Action"));
        assertTrue(req.getString("DarwinServerPushVideoURL").startsWith("rtsp://127.0.0.1:554/0_1_"));
        peerAnswersVideo("10000", 2, "Result", true, "Direction", 0);
        ActivityController<VideoPushActivity> push = started(alert.get(), VideoPushActivity.class);
        // The phone's back camera, and the preview surface that Android hands over once the view is shown.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        android.view.TextureView preview = (android.view.TextureView) ((ViewGroup) push.get().findViewById(android.R.id.content)).getChildAt(0);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 480);
        assertTrue(logged("VideoPush:push to rtsp://127.0.0.1:554/0_1_"));
        assertTrue(AppRun.waitUntil(() -> logged("VideoPush:pusher state 0"), 5000));
        push.get().onBackPressed();
        press(dialogSaying("是否结束视频回传？"), BUTTON_NEGATIVE);
        assertFalse(push.get().isFinishing());
        peerAnswersVideo("10000", 6);
        assertTrue(AppRun.waitUntil(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return push.get().isFinishing();
        }, 8000));
        close(push);
        assertTrue(AppRun.waitUntil(() -> logged("VideoPush:pusher state 1"), 5000));
        assertFalse(VideoChatConfig.isVideoChatting());
        // A frame held upside down turns the same from the front camera as from the back one.
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}; // 4x2 luma, then 2x1 interleaved chroma
        int right = com.evrelin.main.support.media.rtc.video.config.Config.ORIENTATION_LANDSCAPE_RIGHT;
        assertArrayEquals(RotateUtil.convertNV21toNV12AndRotate(nv21, 4, 2, right, true), RotateUtil.convertNV21toNV12AndRotate(nv21, 4, 2, right, false));
        assertArrayEquals(RotateUtil.onlyRotateNV21(nv21, 4, 2, right, true), RotateUtil.onlyRotateNV21(nv21, 4, 2, right, false));
    }

    @Test
    public void commandCentreUploadOverEngine() throws Exception {
        login("10000", "VideoCallType", "0");
        commandCentre("视频回传");
        ActivityController<VideoChatActivity3> upload = started(main, VideoChatActivity3.class);
        JSONObject req = peerGets("RequestVideoPacket");
        assertEquals(2, req.getInt("Action"));
        peerAnswersVideo("10000", 2, "Result", true);
        View calling = upload.get().findViewById(R.id.linearlayout_callinganim);
        assertTrue(AppRun.waitUntil(() -> calling.getVisibility() == View.GONE, 5000));
        upload.get().findViewById(R.id.imageButton_stop).performClick();
        assertEquals(6, peerGets("RequestVideoResponsePacket").getInt("Action"));
        assertTrue(upload.get().isFinishing());
    }

    @Test
    public void commandCentreVoiceAndCameraCall() throws Exception {
        login("10000");
        commandCentre("语音呼叫");
        JSONObject req = peerGets("CallRequestPacket");
        String ch = req.getString("ChannelName");
        assertEquals("10000", req.getString("CalledId"));
        assertEquals(1, req.getInt("CallType"));
        peerAnswers("10000", 1, 0, ch);
        close(started(main, IpCallActivity.class));
        peerGets("CallReleasePacket");

        commandCentre("视频回传");
        req = peerGets("CallRequestPacket");
        ch = req.getString("ChannelName");
        assertEquals(2, req.getInt("CallType"));
        peerAnswers("10000", 2, 0, ch);
        assertTrue(AppRun.waitUntil(CallsTest::floatingShown, 5000));
        peer.close(); // the console drops out: the server releases its calls
        dialogSaying("对方挂断视频回传！");
        assertFalse(floatingShown());
    }
    @Test
    public void outgoingRefusedCancelledTimedOutOrOffline() throws Exception {
        login("1002");
        personAction("语音通话");
        JSONObject req = peerGets("CallRequestPacket");
        String ch = req.getString("ChannelName");
        peerAnswers("1002", 1, 1, ch);
        press(dialogSaying("呼叫被拒绝！"), BUTTON_POSITIVE);
        assertFalse(VideoChatConfig.isVideoChatting());

        personAction("语音通话");
        peerGets("CallRequestPacket");
        press(dialogSaying("正在呼叫[李四]..."), BUTTON_NEGATIVE);
        assertEquals("1-2", peerGets("CallCancelPacket").getString("ChannelName"));
        assertFalse(VideoChatConfig.isVideoChatting());

        personAction("语音通话");
        peerGets("CallRequestPacket");
        AlertDialog wait = dialogSaying("正在呼叫[李四]...");
        assertTrue(VideoChatConfig.isVideoChatting());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertFalse(wait.isShowing());
        assertFalse(VideoChatConfig.isVideoChatting());

        // With the peer offline the server answers each request.
        peer.close();
        assertTrue(AppRun.waitUntil(() -> !server.getUser("1002").isOnline(), 5000));
        personAction("语音通话");
        press(dialogSaying("对方不在线！"), BUTTON_POSITIVE);
        personAction("视频通话");
        press(dialogSaying("[李四]不在线！"), BUTTON_POSITIVE);
        assertFalse(VideoChatConfig.isVideoChatting());
        personAction("视频监控");
        dialogSaying("[李四]不在线！");
    }

    @Test
    public void incomingRefusedBusyOrCancelled() throws Exception {
        login("1002");
        peerCalls(1);
        AlertDialog incoming = dialogSaying("向您发起了电话呼叫");
        peerCalls(2);
        assertEquals(3, peerGets("CallResponsePacket").getInt("AnswerType"));
        press(incoming, BUTTON_NEGATIVE);
        assertEquals(1, peerGets("CallResponsePacket").getInt("AnswerType"));
        assertFalse(VideoChatConfig.isVideoChatting());

        peerCalls(2);
        AlertDialog camera = dialogSaying("要求调用你的摄像头");
        peerSends("CallCancelPacket", "CallerId", "1002", "CalledId", "1001", "CallType", 2, "ChannelName", "2-1");
        dialogSaying("对方取消呼叫！");
        assertFalse(camera.isShowing());
        assertFalse(VideoChatConfig.isVideoChatting());
    }

    @Test
    public void offeredVideoWatchedAndBusyDeclines() throws Exception {
        login("1002");
        peerAsksVideo(2);
        assertTrue(peerGets("RequestVideoResponsePacket").getBoolean("Result"));
        ActivityController<VideoChatActivity3> watch = started(main, VideoChatActivity3.class);
        assertTrue(AppRun.texts(watch.get().getWindow().getDecorView()).contains("[李四]的视频"));
        watch.get().findViewById(R.id.imageButton_camerachange).performClick();
        assertEquals(11, peerGets("RequestVideoResponsePacket").getInt("Action"));
        peerAsksVideo(0);
        assertFalse(peerGets("RequestVideoResponsePacket").getBoolean("Result"));
        peerAnswersVideo("1002", 6);
        assertTrue(AppRun.waitUntil(watch.get()::isFinishing, 5000));
        close(watch);

        String url = "rtsp://127.0.0.1:554/0_2_7.sdp";
        peerAsksVideo(2, "DarwinServerPushVideoURL", url);
        assertTrue(peerGets("RequestVideoResponsePacket").getBoolean("Result"));
        assertEquals(url, started(main, VideoMonitorActivity.class).get().getIntent().getStringExtra("url"));
    }
}
