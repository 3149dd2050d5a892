package evrelin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evrelin.core.SessionState;
import com.evrelin.db.DBManager;
import com.evrelin.im.IMDBManager;
import com.evrelin.im.IMService;
import com.evrelin.im.activity.IMChatActivity;
import com.evrelin.im.activity.IMEntityChooseActivity;
import com.evrelin.im.activity.IMMainActivity;
import com.evrelin.im.activity.ViewChatPicActivity;
import com.evrelin.im.activity.ViewChatVideoActivity;
import com.evrelin.im.entity.ImEntity;
import com.evrelin.im.packet.IMMessage;
import com.evrelin.main.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.function.BooleanSupplier;

import pttserver.PttServer;

/** Instant messages between the app (1001, 张三) and 1002 (李四) through the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ImTest {
    private static final int MY = R.id.textView_chatitem_myvoicetimecount, OTHER = R.id.textView_chatitem_othervoicecount;
    private PttServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // the previous session ends as the main screen's onDestroy ends it, dropping IM listeners of earlier logins
        com.evrelin.core.PTTRunTime.getInstance().reset();
        server = AppRun.server();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaScanner.class).create("media"); // the phone's media scanner and gallery
        main = AppRun.loginToMain("1001", "123456");
        // the app's database stays open across the tests of this JVM
        DBManager.getdb().delete("immessage", null, null);
        DBManager.getdb().delete("imlastcontactentity", null, null);
    }

    @After
    public void tearDown() {
        // as the main screen's onDestroy does: the next login builds its own IMService
        if (IMService.getInstance() != null) {
            IMService.getInstance().destroy();
        }
        AppRun.logout();
    }

    public static class MediaScanner extends android.content.ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(p);
            c.addRow(new Object[] {u.getPath()});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    private View imTile() {
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.mainbtnviewpager);
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            pager.setCurrentItem(p, false);
            ShadowLooper.idleMainLooper();
            var title = new java.util.ArrayList<View>();
            pager.findViewsWithText(title, "即时通讯", View.FIND_VIEWS_WITH_TEXT);
            if (!title.isEmpty()) {
                return (View) title.get(0).getParent();
            }
        }
        throw new AssertionError("no IM button");
    }

    private IMMainActivity openImList() {
        imTile().findViewById(R.id.imageButtonaction).performClick();
        return AppRun.next(main, IMMainActivity.class);
    }

    private String badge() {
        TextView b = imTile().findViewById(R.id.textViewflag);
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    private static int at(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (name.equals(((ImEntity) lv.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static IMChatActivity openChat(IMMainActivity list, String name) {
        ListView lv = list.findViewById(R.id.listview_im_main);
        lv.performItemClick(null, at(lv, name), 0);
        return AppRun.next(list, IMChatActivity.class);
    }

    private static int unread(IMMainActivity list, String name) {
        ListView lv = list.findViewById(R.id.listview_im_main);
        return ((ImEntity) lv.getAdapter().getItem(at(lv, name))).getUnread();
    }

    private static ListView chatList(IMChatActivity chat) {
        return chat.findViewById(R.id.listView_imchat_list);
    }

    private static IMMessage item(IMChatActivity chat, int i) {
        return (IMMessage) chatList(chat).getAdapter().getItem(i);
    }

    private static View row(IMChatActivity chat, int i) {
        return chatList(chat).getAdapter().getView(i, null, chatList(chat));
    }

    private static String status(IMChatActivity chat, int i, int id) {
        return ((TextView) row(chat, i).findViewById(id)).getText().toString();
    }

    /** Taps the bubble of the received message whose server path ends so. */
    private static IMMessage tap(IMChatActivity chat, String end) {
        for (int i = 0; ; i++) {
            if (item(chat, i).getMessage().endsWith(end)) {
                row(chat, i).findViewById(R.id.framelayout_chatitem_othermessagecontiner).performClick();
                return item(chat, i);
            }
        }
    }

    private static void menu(String title) {
        android.widget.PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < pm.getMenu().size(); i++) {
            if (title.equals(pm.getMenu().getItem(i).getTitle().toString())) {
                shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(i));
            }
        }
    }

    /** GET, or POST of the form, to the server's HTTP port. */
    private String http(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(UTF_8)).replace('+', '@');
    }

    /** 1002 sends as its client does: SendIMMessage.aspx with the message in Base64. */
    private String peerSend(int desType, int type, String message, String thumb) throws Exception {
        String json = new JSONObject().put("IMType", 1).put("SenderID", 2).put("SenderName", "李四").put("DesID", 1).put("DesType", desType)
                .put("Message", message).put("MessageType", type).put("PicThumbnailUrl", thumb).put("VoiceTimes", 4).toString();
        return http("/Page/SendIMMessage.aspx", "account=1002&password=" + b64("123456") + "&imei=peer&message=" + b64(json));
    }

    private String peerSend(String text) throws Exception {
        return peerSend(1, 1, text, "");
    }

    private JSONObject fetch(String key) throws Exception {
        JSONObject j = new JSONObject(http("/Page/GetIMMessage.aspx?account=1002&password=" + b64("123456") + "&imei=peer&myid=2&meskey=" + key, null));
        return j.put("Message", new String(Base64.getDecoder().decode(j.getString("Message").replace('@', '+')), UTF_8));
    }

    private String serverFile(String path) throws Exception {
        return http("/IMFile/" + path.replace('\\', '/'), null);
    }

    /** 1002's client uploads on the upload socket (0x11; 0x12 with a thumbnail) and gets the server path. */
    private String peerUpload(String name, String content, String thumb) throws Exception {
        byte[] json = ("{\"UserName\":\"1002\",\"FileName\":\"" + name + "\"}").getBytes(UTF_8);
        byte[] file = content.getBytes(UTF_8), th = thumb == null ? new byte[0] : thumb.getBytes(UTF_8);
        int n = 15 + json.length + (thumb == null ? 0 : 4) + file.length + th.length;
        ByteBuffer b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {-6, -5, -4, -3, -2}).putInt(n);
        b.put((byte) 0).put((byte) (thumb == null ? 0x11 : 0x12)).putInt(json.length).put(json);
        if (thumb != null) {
            b.putInt(file.length);
        }
        b.put(file).put(th);
        try (Socket so = new Socket("127.0.0.1", server.getUploadPort())) {
            so.getOutputStream().write(b.array());
            byte[] r = new byte[1024];
            return new JSONObject(new String(r, 0, so.getInputStream().read(r), UTF_8)).getString("Message");
        }
    }

    private static String notifyKey(PeerClient peer) throws Exception {
        for (PeerClient.Frame f; (f = peer.next(0x12, 10000)) != null; ) {
            if (f.text().contains("IMMegNotify")) {
                return new JSONObject(f.text()).getString("Key");
            }
        }
        throw new AssertionError("no IMMegNotify");
    }

    private static String read(String path) throws Exception {
        return Files.readString(new File(path).toPath());
    }

    private static File write(String path, String content) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), content.getBytes(UTF_8)).toFile();
    }

    private static String temp(String name) {
        return RuntimeEnvironment.getApplication().getCacheDir() + "/" + name;
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        assertTrue(AppRun.waitUntil(condition, 15000));
    }

    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void imButtonOpensConversationListAndSearchFilters() throws Exception {
        var list = openImList();
        String t = AppRun.texts(list.findViewById(R.id.listview_im_main));
        assertTrue(t, t.contains("广播通知") && t.contains("指挥中心") && t.contains("一组"));
        list.findViewById(R.id.imageButtonbasesubbtn).performClick();
        ((EditText) list.findViewById(R.id.textview_pinyinsearch)).setText("zhi");
        ListView lv = list.findViewById(R.id.listview_im_main);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(0, at(lv, "指挥中心"));
    }

    @Test
    public void textReachesThePeerInGroupAndPersonChatsAndTheCommandCentre() throws Exception {
        try (PeerClient peer = new PeerClient(server.getTcpPort(), "1002", "123456")) {
            peerSend("在吗");
            until(() -> "1".equals(badge()));
            for (String to : new String[] {"一组", "李四", "指挥中心"}) {
                var chat = openChat(openImList(), to);
                ((EditText) chat.findViewById(R.id.editText_imchat_text)).setText("a+b " + to);
                chat.findViewById(R.id.button_imchat_send).performClick();
                if (to.equals("指挥中心")) {
                    until(() -> status(chat, 0, MY).isEmpty());
                    assertEquals("a+b 指挥中心", server.getImMessages().get(server.getImMessages().size() - 1).get("Message"));
                } else {
                    assertEquals("a+b " + to, fetch(notifyKey(peer)).getString("Message"));
                }
            }
        }
    }

    @Test
    public void offlineMessagesComeAfterLoginAndTheChatPagesThemFromTheTop() throws Exception {
        tearDown();
        until(() -> !server.getUser("1001").isOnline());
        for (int i = 1; i <= 21; i++) {
            peerSend("离线" + i);
        }
        main = AppRun.loginToMain("1001", "123456");
        until(() -> "21".equals(badge()));
        var chat = openChat(openImList(), "李四");
        ListView lv = chatList(chat);
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("离线21", item(chat, 9).getMessage());
        AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
        for (int want : new int[] {20, 21, 21}) {
            lv.setSelection(0);
            AppRun.waitUntil(() -> false, 100);
            scroll.onScroll(lv, 0, lv.getChildCount(), lv.getAdapter().getCount());
            scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertEquals(want, lv.getAdapter().getCount());
        }
        assertEquals("离线1", item(chat, 0).getMessage());
    }

    @Test
    public void voicePhotoVideoAndFileAreUploadedThenReachThePeer() throws Exception {
        try (PeerClient peer = new PeerClient(server.getTcpPort(), "1002", "123456")) {
            var chat = openChat(openImList(), "一组");
            var sc = shadowOf(chat);
            chat.findViewById(R.id.imageButton_imchat_filechoose).performClick();
            Intent pick = sc.getNextStartedActivityForResult().intent;
            sc.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(temp("交班记录.txt"), "报告内容"))));
            var m = fetch(notifyKey(peer));
            assertEquals(5, m.getInt("MessageType"));
            assertEquals("交班记录.txt 报告内容", m.getString("PicThumbnailUrl") + " " + serverFile(m.getString("Message")));
            int sent = chatList(chat).getAdapter().getCount();
            sc.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(temp("big.txt"), "x".repeat(5 * 1024 * 1024 + 1)))));
            assertEquals("发送的文件不能超过5M！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(sent, chatList(chat).getAdapter().getCount());
            // from the gallery, confirmed as the original picture
            chat.findViewById(R.id.imageButton_imchat_choosephoto).performClick();
            sc.receiveResult(sc.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media" + write(temp("g.jpg"), "gallery"))));
            Intent ask = sc.getNextStartedActivityForResult().intent;
            var confirm = Robolectric.buildActivity(com.evrelin.im.activity.PictureConformActivity.class, ask).setup().get();
            confirm.findViewById(R.id.checkBox_sendsourcepic).performClick();
            confirm.findViewById(R.id.button_sendpic).performClick();
            sc.receiveResult(ask, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
            assertEquals("gallery", serverFile(fetch(notifyKey(peer)).getString("Message")));
            chat.findViewById(R.id.imageButton_imchat_takephoto).performClick();
            Intent camera = sc.getNextStartedActivityForResult().intent;
            write(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), "jpeg");
            sc.receiveResult(camera, Activity.RESULT_OK, null);
            m = fetch(notifyKey(peer));
            assertEquals(2, m.getInt("MessageType"));
            assertFalse(serverFile(m.getString("PicThumbnailUrl")).isEmpty());
            // ChatVideoRecordActivity hands back the video and its thumbnail
            chat.findViewById(R.id.imageButton_imchat_videorecord).performClick();
            sc.receiveResult(sc.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                    .putExtra("videofilename", write(temp("v.mp4"), "video").getPath()).putExtra("videothumbpicfilename", write(temp("v.jpg"), "thumb").getPath()));
            m = fetch(notifyKey(peer));
            assertEquals(4, m.getInt("MessageType"));
            assertEquals("video", serverFile(m.getString("Message")));
            assertEquals("thumb", serverFile(m.getString("PicThumbnailUrl")));
            // hold to talk; the microphone's recording lands in the recorder's output file
            chat.findViewById(R.id.imageButton_imchat_switch2voice).performClick();
            View speak = chat.findViewById(R.id.Button_imchat_speek);
            touch(speak, MotionEvent.ACTION_DOWN);
            java.lang.reflect.Field f = IMChatActivity.class.getDeclaredField("maudiofilefullname");
            f.setAccessible(true);
            write((String) f.get(chat), "amr");
            Thread.sleep(600);
            touch(speak, MotionEvent.ACTION_UP);
            m = fetch(notifyKey(peer));
            assertEquals(3, m.getInt("MessageType"));
            assertEquals("amr", serverFile(m.getString("Message")));
        }
    }

    @Test
    public void aHoldToTalkThatTheSystemCancelsStopsAndTheNextHoldSends() throws Exception {
        try (PeerClient peer = new PeerClient(server.getTcpPort(), "1002", "123456")) {
            var chat = openChat(openImList(), "一组");
            chat.findViewById(R.id.imageButton_imchat_switch2voice).performClick();
            TextView speak = chat.findViewById(R.id.Button_imchat_speek);
            touch(speak, MotionEvent.ACTION_DOWN);
            touch(speak, MotionEvent.ACTION_CANCEL); // the system takes the touch away: recording ends, nothing is sent
            assertEquals("按下 讲话", speak.getText().toString());
            touch(speak, MotionEvent.ACTION_DOWN);
            assertEquals("松开 发送", speak.getText().toString());
            java.lang.reflect.Field f = IMChatActivity.class.getDeclaredField("maudiofilefullname");
            f.setAccessible(true);
            write((String) f.get(chat), "second");
            Thread.sleep(600);
            touch(speak, MotionEvent.ACTION_UP);
            JSONObject m = fetch(notifyKey(peer));
            assertEquals(3, m.getInt("MessageType"));
            assertEquals("second", serverFile(m.getString("Message")));
        }
    }

    @Test
    public void receivedPictureVoiceVideoAndFileAreFetchedAndOpened() throws Exception {
        peerSend(1, 2, peerUpload("p.jpg", "pic", null), "");
        peerSend(1, 3, peerUpload("a.amr", "amr", null), "");
        peerSend(1, 4, peerUpload("v.mp4", "video", "thumb"), "");
        String doc = peerUpload("交班记录.txt", "text", null);
        peerSend(1, 5, doc, "交班记录.txt");
        peerSend(1, 5, "1002\\gone.txt", "gone.txt");
        until(() -> "5".equals(badge()));
        var chat = openChat(openImList(), "李四");
        String day = com.evrelin.util.Util.getMyFileSaveBasePath() + "/%s/" + IMService.DateFormat_yyyyMMdd.format(new Date()) + "/";
        assertEquals("pic", read(tap(chat, "p.jpg").getPicThumbnailUrl()));
        var pic = AppRun.next(chat, ViewChatPicActivity.class);
        until(() -> pic.findViewById(R.id.imageView_viewchatpic_anim).getVisibility() != View.VISIBLE);
        pic.findViewById(R.id.imageButton_save).performClick();
        assertEquals("pic", read(String.format(day, "IMSaveFile") + "p.jpg"));
        assertEquals("thumb", read(tap(chat, "v.mp4").getPicThumbnailUrl()));
        var video = AppRun.next(chat, ViewChatVideoActivity.class);
        VideoView vv = video.findViewById(R.id.videoView_viewchatvideo);
        until(() -> shadowOf(vv).getVideoPath() != null);
        assertEquals("video", read(shadowOf(vv).getVideoPath()));
        video.findViewById(R.id.imageButton_save).performClick();
        assertEquals("video", read(String.format(day, "IMSaveFile") + "v.mp4"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.format(day, "imfile") + "a.amr"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        IMMessage voice = tap(chat, "a.amr");
        until(voice::GetIsVoicePlaying);
        assertEquals("amr", read(voice.GetFileUrl()));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT)
                .setDataAndType(Uri.fromFile(new File(String.format(day, "imfile") + new File(doc).getName())), "text/plain"), viewer);
        tap(chat, doc);
        until(() -> shadowOf(chat).peekNextStartedActivity() != null);
        assertEquals("text", read(shadowOf(chat).getNextStartedActivity().getData().getPath()));
        IMMessage gone = tap(chat, "gone.txt");
        until(() -> gone.GetDownloadStatus() == -1);
        for (int i = 0; i < 5; i++) {
            assertEquals(item(chat, i) == gone, "加载失败".equals(status(chat, i, OTHER)));
            assertTrue(!item(chat, i).getMessage().equals(doc) || status(chat, i, R.id.textView_chatitem_othermessage).startsWith("交班记录.txt\n")); // its own name
        }
    }

    @Test
    public void longPressCopiesAndForwardsAFailedMessageIsDeletedOrResent() throws Exception {
        peerSend("转发我");
        until(() -> "1".equals(badge()));
        var chat = openChat(openImList(), "李四");
        View bubble = row(chat, 0).findViewById(R.id.framelayout_chatitem_othermessagecontiner);
        bubble.performLongClick();
        menu("复制");
        assertEquals("转发我", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        try (PeerClient peer = new PeerClient(server.getTcpPort(), "1002", "123456")) {
            bubble.performLongClick();
            menu("转发");
            Intent ask = shadowOf(chat).getNextStartedActivityForResult().intent;
            var choose = Robolectric.buildActivity(IMEntityChooseActivity.class, ask).setup().get();
            ListView targets = choose.findViewById(R.id.listview_imchoose_entitylist);
            assertEquals("指挥中心", ((TextView) targets.getChildAt(0).findViewById(R.id.textView3_imlistitem_groupname)).getText().toString());
            targets.performItemClick(null, at(targets, "一组"), 0);
            var sure = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(sure).getMessage().toString().contains("[一组]"));
            sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(choose::isFinishing);
            shadowOf(chat).receiveResult(ask, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
            assertEquals("转发我", fetch(notifyKey(peer)).getString("Message"));
        }
        // two messages fail while the server is away
        EditText text = chat.findViewById(R.id.editText_imchat_text);
        server = AppRun.restartServer(() -> {
            for (String t : new String[] {"丢掉", "重发"}) {
                text.setText(t);
                chat.findViewById(R.id.button_imchat_send).performClick();
            }
            return AppRun.waitUntil(() -> chatList(chat).getAdapter().getCount() == 3 && "发送失败".equals(status(chat, 2, MY)), 15000);
        });
        assertEquals("发送失败", status(chat, 1, MY));
        until(() -> server.getUser("1001").isOnline());
        row(chat, 1).findViewById(MY).performClick();
        menu("删除消息");
        assertEquals(2, chatList(chat).getAdapter().getCount());
        try (PeerClient peer = new PeerClient(server.getTcpPort(), "1002", "123456")) {
            row(chat, 1).findViewById(MY).performClick();
            menu("重新发送");
            assertEquals("重发", fetch(notifyKey(peer)).getString("Message"));
        }
        until(() -> status(chat, 1, MY).isEmpty());
        chat.finish();
        assertEquals(2, chatList(openChat(openImList(), "李四")).getAdapter().getCount());
    }

    @Test
    public void atStartSendingMessagesFailAndOldFilesGo() throws Exception {
        File old = write(temp("old.amr"), "amr"), older = write(temp("older.amr"), "amr");
        IMMessage m = new IMMessage();
        m.setDesID(1);
        m.setDesType(2);
        m.setSenderID(SessionState.getInstance().getUserInfo().getUserID());
        m.setMessage("没发完");
        m.SetSendStatus(1);
        IMDBManager.insertIMMessage(m);
        m.setMessageType(3);
        m.SetSendStatus(0);
        m.SetFileUrl(old.getPath());
        m.SetSendTimeMillis(System.currentTimeMillis() - 16L * 24 * 3600 * 1000);
        IMDBManager.insertIMMessage(m);
        tearDown();
        main = AppRun.loginToMain("1001", "123456");
        until(() -> !old.exists());
        assertTrue(older.exists());
        m.SetFileUrl(older.getPath());
        IMDBManager.insertIMMessage(m);
        for (var a : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("AlarmBroadcastDeleteIMFileAction".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                assertEquals(24 * 3600 * 1000L, a.getIntervalMs());
                a.operation.send();
            }
        }
        until(() -> !older.exists());
        assertEquals("发送失败", status(openChat(openImList(), "一组"), 0, MY));
    }

    @Test
    public void messagesForMeShowTheBadgeAndRowCountsButNotInTheOpenChat() throws Exception {
        var list = openImList();
        ListView lv = list.findViewById(R.id.listview_im_main);
        lv.performItemClick(null, at(lv, "一组"), 0);
        // a controller, to leave the chat as the back key does
        var open = Robolectric.buildActivity(IMChatActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        peerSend(2, 1, "组里在看", "");
        until(() -> AppRun.texts(chatList(open.get())).contains("组里在看"));
        peerSend("私聊");
        until(() -> "1".equals(badge()));
        open.pause().stop().destroy();
        peerSend(2, 1, "组里没看", "");
        until(() -> "2".equals(badge()));
        list.finish();
        tearDown();
        main = AppRun.loginToMain("1001", "123456");
        var again = openImList();
        until(() -> "2".equals(badge()));
        assertEquals(1, unread(again, "一组"));
        assertEquals(1, unread(again, "李四"));
        openChat(again, "李四");
        until(() -> "1".equals(badge()));
        assertEquals(0, unread(openImList(), "李四"));
    }
}
