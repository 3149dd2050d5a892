package evrelin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelin.im.IMService;
import com.evrelin.im.activity.IMChatActivity;
import com.evrelin.im.activity.IMMainActivity;
import com.evrelin.main.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import pttserver.PttServer;

/** Instant messages between the app (1001) and a second user (1002) through the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ImTest {
    private PttServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        // the phone's storage card and its media scanner, which the camera intent's file Uri goes through
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.Robolectric.buildContentProvider(MediaScanner.class).create("media");
        main = AppRun.loginToMain("1001", "123456");
    }

    @After
    public void tearDown() {
        // as the main screen's onDestroy does (MainBtnViewHelper.destroy): the next login builds its own IMService
        if (IMService.getInstance() != null) {
            IMService.getInstance().destroy();
        }
        AppRun.logout();
    }

    // ---- helpers ----

    /** The media provider's scan call: hands back the scanned file's Uri. */
    public static class MediaScanner extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle b = new android.os.Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return b;
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The IM tile of the main screen (its title 即时通讯 and the tile root above it). */
    private View imTile() {
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.mainbtnviewpager);
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            pager.setCurrentItem(p, false);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            View title = find(pager, "即时通讯");
            if (title != null) {
                return (View) title.getParent();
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

    /** The list row of a conversation, clicked as the user taps it. */
    private IMChatActivity openChat(IMMainActivity list, String name) {
        ListView lv = list.findViewById(R.id.listview_im_main);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (name.equals(((TextView) row.findViewById(R.id.textView3_imlistitem_groupname)).getText().toString())) {
                lv.performItemClick(row, i, 0);
                return AppRun.next(list, IMChatActivity.class);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String rowCount(IMMainActivity list, String name) {
        ListView lv = list.findViewById(R.id.listview_im_main);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (name.equals(((TextView) row.findViewById(R.id.textView3_imlistitem_groupname)).getText().toString())) {
                View c = row.findViewById(R.id.framelayout_imlistitem_newcount);
                return c.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.textView_imlistitem_newcount)).getText().toString() : "";
            }
        }
        return null;
    }

    private String http(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString(StandardCharsets.UTF_8);
        }
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)).replace('+', '@');
    }

    /** 1002 (李四) sends as its client does: SendIMMessage.aspx with the message in Base64. */
    private String peerSend(int imType, int desType, int desId, int type, String message) throws Exception {
        return peerSend(imType, desType, desId, type, message, "");
    }

    private String peerSend(int imType, int desType, int desId, int type, String message, String thumb) throws Exception {
        String json = "{\"IMType\":" + imType + ",\"SenderID\":2,\"SenderName\":\"李四\",\"DesID\":" + desId + ",\"DesType\":" + desType
                + ",\"DesName\":\"\",\"Message\":" + org.json.JSONObject.quote(message) + ",\"MessageType\":" + type
                + ",\"PicThumbnailUrl\":\"" + thumb + "\",\"VoiceTimes\":4}";
        return http("/Page/SendIMMessage.aspx", "account=1002&password=" + b64("123456") + "&imei=peer&message=" + b64(json));
    }

    /** What 1002's client fetches for a notify key: the message text, decoded. */
    private String peerFetch(String key) throws Exception {
        String reply = http("/Page/GetIMMessage.aspx?account=1002&password=" + b64("123456") + "&imei=peer&myid=2&meskey=" + key, null);
        String m = new org.json.JSONObject(reply).getString("Message");
        return new String(Base64.getDecoder().decode(m.replace('@', '+')), StandardCharsets.UTF_8);
    }

    /** What 1002's client fetches for a notify key, its Message decoded. */
    private org.json.JSONObject peerFetchJson(String key) throws Exception {
        org.json.JSONObject j = new org.json.JSONObject(http("/Page/GetIMMessage.aspx?account=1002&password=" + b64("123456") + "&imei=peer&myid=2&meskey=" + key, null));
        j.put("Message", new String(Base64.getDecoder().decode(j.getString("Message").replace('@', '+')), StandardCharsets.UTF_8));
        return j;
    }

    private String serverFile(String path) throws Exception {
        return http("/IMFile/" + path.replace('\\', '/'), null);
    }

    /** 1002's client uploads a file on the upload socket (0x11; 0x12 with a thumbnail) and gets its server path. */
    private String peerUpload(String name, String content, String thumb) throws Exception {
        byte[] json = ("{\"UserName\":\"1002\",\"FileName\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
        byte[] file = content.getBytes(StandardCharsets.UTF_8), th = thumb == null ? new byte[0] : thumb.getBytes(StandardCharsets.UTF_8);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(15 + json.length + (thumb == null ? 0 : 4) + file.length + th.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {(byte) 0xFA, (byte) 0xFB, (byte) 0xFC, (byte) 0xFD, (byte) 0xFE}).putInt(b.capacity()).put((byte) 0).put((byte) (thumb == null ? 0x11 : 0x12));
        b.putInt(json.length).put(json);
        if (thumb != null) {
            b.putInt(file.length);
        }
        b.put(file).put(th);
        try (java.net.Socket so = new java.net.Socket("127.0.0.1", server.getUploadPort())) {
            so.getOutputStream().write(b.array());
            byte[] r = new byte[1024];
            int n = so.getInputStream().read(r);
            return new org.json.JSONObject(new String(r, 0, n, StandardCharsets.UTF_8)).getString("Message");
        }
    }

    private static String read(String path) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Taps the bubble of the chat's message of that type. */
    private static com.evrelin.im.packet.IMMessage tap(IMChatActivity chat, int type) {
        ListView lv = chat.findViewById(R.id.listView_imchat_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            com.evrelin.im.packet.IMMessage m = (com.evrelin.im.packet.IMMessage) lv.getAdapter().getItem(i);
            if (m.getMessageType() == type) {
                lv.getAdapter().getView(i, null, lv).findViewById(R.id.framelayout_chatitem_othermessagecontiner).performClick();
                return m;
            }
        }
        throw new AssertionError("no message of type " + type);
    }

    /** Picks an item of the popup menu the last long press or tap opened. */
    private static void menu(String title) {
        android.widget.PopupMenu pm = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < pm.getMenu().size(); i++) {
            if (title.equals(pm.getMenu().getItem(i).getTitle().toString())) {
                Shadows.shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The row views of the chat, bound fresh from its adapter. */
    private static View row(IMChatActivity chat, int i) {
        ListView lv = chat.findViewById(R.id.listView_imchat_list);
        return lv.getAdapter().getView(i, null, lv);
    }

    private static int count(IMChatActivity chat) {
        return ((ListView) chat.findViewById(R.id.listView_imchat_list)).getAdapter().getCount();
    }

    private static java.io.File write(String path, String content) throws Exception {
        java.io.File f = new java.io.File(path);
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String temp(String name) {
        return RuntimeEnvironment.getApplication().getCacheDir() + "/" + name;
    }

    private static void touch(View v, int action) {
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private static String notifyKey(PeerClient peer) throws Exception {
        for (PeerClient.Frame f; (f = peer.next(0x12, 10000)) != null; ) {
            if (f.text().contains("IMMegNotify")) {
                return new org.json.JSONObject(f.text()).getString("Key");
            }
        }
        throw new AssertionError("no IMMegNotify");
    }

    // ---- jobs ----

    @Test
    public void imButtonOpensConversationListAndSearchFilters() throws Exception {
        IMMainActivity list = openImList();
        String t = AppRun.texts(list.findViewById(R.id.listview_im_main));
        assertTrue(t, t.contains("广播通知") && t.contains("指挥中心") && t.contains("一组"));
        list.findViewById(R.id.imageButtonbasesubbtn).performClick();
        ((EditText) list.findViewById(R.id.textview_pinyinsearch)).setText("zhi");
        ListView lv = list.findViewById(R.id.listview_im_main);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("zhi", ((com.evrelin.im.entity.ImEntity) lv.getAdapter().getItem(0)).getPinyin().substring(0, 3));
    }

    @Test
    public void messageFromPeerShowsBadgeAndOpeningTheChatReadsIt() throws Exception {
        assertTrue(peerSend(1, 1, 1, 1, "你好").contains("\"ResultCode\":0"));
        assertTrue(AppRun.waitUntil(() -> "1".equals(badge()), 10000));
        IMMainActivity list = openImList();
        assertEquals("1", rowCount(list, "李四"));
        IMChatActivity chat = openChat(list, "李四");
        assertTrue(AppRun.texts(chat.findViewById(R.id.listView_imchat_list)).contains("你好"));
        assertTrue(AppRun.waitUntil(() -> "".equals(badge()), 5000));
    }

    @Test
    public void textSentInGroupChatReachesThePeer() throws Exception {
        try (PeerClient peer = new PeerClient(server.getTcpPort(), "1002", "123456")) {
            IMChatActivity chat = openChat(openImList(), "一组");
            ((EditText) chat.findViewById(R.id.editText_imchat_text)).setText("a+b 集合");
            chat.findViewById(R.id.button_imchat_send).performClick();
            assertEquals("a+b 集合", peerFetch(notifyKey(peer)));
        }
    }

    @Test
    public void offlineMessagesComeAfterLoginAndTheChatPagesThemFromTheTop() throws Exception {
        tearDown();
        assertTrue(AppRun.waitUntil(() -> !server.getUser("1001").isOnline(), 10000));
        for (int i = 1; i <= 21; i++) {
            peerSend(1, 1, 1, 1, "离线" + i);
        }
        main = AppRun.loginToMain("1001", "123456");
        assertTrue(AppRun.waitUntil(() -> "21".equals(badge()), 15000));
        IMChatActivity chat = openChat(openImList(), "李四");
        ListView lv = chat.findViewById(R.id.listView_imchat_list);
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("离线21", ((com.evrelin.im.packet.IMMessage) lv.getAdapter().getItem(9)).getMessage());
        android.widget.AbsListView.OnScrollListener scroll = Shadows.shadowOf(lv).getOnScrollListener();
        for (int want : new int[] {20, 21, 21}) {
            lv.setSelection(0);
            AppRun.waitUntil(() -> false, 100);
            scroll.onScroll(lv, 0, lv.getChildCount(), lv.getAdapter().getCount());
            scroll.onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertEquals(want, lv.getAdapter().getCount());
        }
        assertEquals("离线1", ((com.evrelin.im.packet.IMMessage) lv.getAdapter().getItem(0)).getMessage());
    }

    @Test
    public void voicePhotoVideoAndFileAreUploadedThenReachThePeer() throws Exception {
        try (PeerClient peer = new PeerClient(server.getTcpPort(), "1002", "123456")) {
            IMChatActivity chat = openChat(openImList(), "一组");
            org.robolectric.shadows.ShadowActivity sc = Shadows.shadowOf(chat);
            // file: chosen from the file picker
            chat.findViewById(R.id.imageButton_imchat_filechoose).performClick();
            Intent pick = sc.getNextStartedActivityForResult().intent;
            sc.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(temp("report.txt"), "报告内容"))));
            org.json.JSONObject m = peerFetchJson(notifyKey(peer));
            assertEquals(5, m.getInt("MessageType"));
            assertEquals("report.txt", m.getString("PicThumbnailUrl"));
            assertEquals("报告内容", serverFile(m.getString("Message")));
            // photo: the camera app writes the picture where it was asked to
            chat.findViewById(R.id.imageButton_imchat_takephoto).performClick();
            Intent camera = sc.getNextStartedActivityForResult().intent;
            write(((Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath(), "jpeg");
            sc.receiveResult(camera, Activity.RESULT_OK, null);
            m = peerFetchJson(notifyKey(peer));
            assertEquals(2, m.getInt("MessageType"));
            assertFalse(serverFile(m.getString("PicThumbnailUrl")).isEmpty());
            // video: the recorder screen hands back the video and its thumbnail
            chat.findViewById(R.id.imageButton_imchat_videorecord).performClick();
            Intent rec = sc.getNextStartedActivityForResult().intent;
            assertEquals(com.evrelin.im.activity.ChatVideoRecordActivity.class.getName(), rec.getComponent().getClassName());
            sc.receiveResult(rec, Activity.RESULT_OK, new Intent().putExtra("videofilename", write(temp("v.mp4"), "video").getPath())
                    .putExtra("videothumbpicfilename", write(temp("v.jpg"), "thumb").getPath()));
            m = peerFetchJson(notifyKey(peer));
            assertEquals(4, m.getInt("MessageType"));
            assertEquals("video", serverFile(m.getString("Message")));
            assertEquals("thumb", serverFile(m.getString("PicThumbnailUrl")));
            // voice: hold to talk; the microphone's recording lands in the recorder's output file
            chat.findViewById(R.id.imageButton_imchat_switch2voice).performClick();
            View speak = chat.findViewById(R.id.Button_imchat_speek);
            touch(speak, android.view.MotionEvent.ACTION_DOWN);
            java.lang.reflect.Field f = IMChatActivity.class.getDeclaredField("maudiofilefullname");
            f.setAccessible(true);
            write((String) f.get(chat), "amr");
            Thread.sleep(600);
            touch(speak, android.view.MotionEvent.ACTION_UP);
            m = peerFetchJson(notifyKey(peer));
            assertEquals(3, m.getInt("MessageType"));
            assertEquals("amr", serverFile(m.getString("Message")));
        }
    }

    @Test
    public void receivedPictureVoiceVideoAndFileAreFetchedAndOpened() throws Exception {
        peerSend(1, 1, 1, 2, peerUpload("p.jpg", "pic", null));
        peerSend(1, 1, 1, 3, peerUpload("a.amr", "amr", null));
        peerSend(1, 1, 1, 4, peerUpload("v.mp4", "video", "thumb"));
        peerSend(1, 1, 1, 5, peerUpload("f.txt", "text", null), "f.txt");
        assertTrue(AppRun.waitUntil(() -> "4".equals(badge()), 10000));
        IMChatActivity chat = openChat(openImList(), "李四");
        String day = com.evrelin.util.Util.getMyFileSaveBasePath() + "/%s/" + IMService.DateFormatHHMMDD.format(new java.util.Date()) + "/";
        // picture: its thumbnail came with the message; the viewer fetches the picture and saves it
        assertEquals("pic", read(tap(chat, 2).getPicThumbnailUrl()));
        com.evrelin.im.activity.ViewChatPicActivity pic = AppRun.next(chat, com.evrelin.im.activity.ViewChatPicActivity.class);
        assertTrue(AppRun.waitUntil(() -> pic.findViewById(R.id.imageView_viewchatpic_anim).getVisibility() != View.VISIBLE, 10000));
        pic.findViewById(R.id.imageButton_save).performClick();
        assertEquals("pic", read(String.format(day, "IMSaveFile") + "p.jpg"));
        // video: thumbnail at once, the viewer fetches the video and plays it
        assertEquals("thumb", read(tap(chat, 4).getPicThumbnailUrl()));
        com.evrelin.im.activity.ViewChatVideoActivity video = AppRun.next(chat, com.evrelin.im.activity.ViewChatVideoActivity.class);
        android.widget.VideoView vv = video.findViewById(R.id.videoView_viewchatvideo);
        assertTrue(AppRun.waitUntil(() -> Shadows.shadowOf(vv).getVideoPath() != null, 10000));
        assertEquals("video", read(Shadows.shadowOf(vv).getVideoPath()));
        video.findViewById(R.id.imageButton_save).performClick();
        assertEquals("video", read(String.format(day, "IMSaveFile") + "v.mp4"));
        // voice: fetched on the first tap, then played
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(String.format(day, "imfile") + "a.amr"),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        com.evrelin.im.packet.IMMessage voice = tap(chat, 3);
        assertTrue(AppRun.waitUntil(voice::GetIsVoicePlaying, 10000));
        assertEquals("amr", read(voice.GetFileUrl()));
        // file: fetched on the first tap, then opened in an app that shows text
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new java.io.File(String.format(day, "imfile") + "f.txt")), "text/plain").addCategory(Intent.CATEGORY_DEFAULT);
        android.content.pm.ResolveInfo viewer = new android.content.pm.ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.Text";
        Shadows.shadowOf(chat.getPackageManager()).addResolveInfoForIntent(view, viewer);
        tap(chat, 5);
        assertTrue(AppRun.waitUntil(() -> Shadows.shadowOf(chat).peekNextStartedActivity() != null, 10000));
        Intent opened = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text", read(opened.getData().getPath()));
    }

    @Test
    public void longPressCopiesAndForwardsAFailedMessageIsDeletedOrResent() throws Exception {
        peerSend(1, 1, 1, 1, "转发我");
        assertTrue(AppRun.waitUntil(() -> "1".equals(badge()), 10000));
        IMChatActivity chat = openChat(openImList(), "李四");
        row(chat, 0).findViewById(R.id.framelayout_chatitem_othermessagecontiner).performLongClick();
        menu("复制");
        assertEquals("转发我", ((android.content.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
        try (PeerClient peer = new PeerClient(server.getTcpPort(), "1002", "123456")) {
            row(chat, 0).findViewById(R.id.framelayout_chatitem_othermessagecontiner).performLongClick();
            menu("转发");
            Intent ask = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
            com.evrelin.im.activity.IMEntityChooseActivity choose = org.robolectric.Robolectric.buildActivity(
                    com.evrelin.im.activity.IMEntityChooseActivity.class, ask).setup().get();
            ListView targets = choose.findViewById(R.id.listview_imchoose_entitylist);
            for (int i = 0; i < targets.getAdapter().getCount(); i++) {
                if ("一组".equals(((com.evrelin.im.entity.ImEntity) targets.getAdapter().getItem(i)).getName())) {
                    targets.performItemClick(targets.getAdapter().getView(i, null, targets), i, 0);
                }
            }
            android.app.AlertDialog sure = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(Shadows.shadowOf(sure).getMessage().toString().contains("[一组]"));
            sure.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppRun.waitUntil(choose::isFinishing, 2000));
            Shadows.shadowOf(chat).receiveResult(ask, Shadows.shadowOf(choose).getResultCode(), Shadows.shadowOf(choose).getResultIntent());
            assertEquals("转发我", peerFetch(notifyKey(peer)));
        }
        // the server is away: two messages fail
        EditText text = chat.findViewById(R.id.editText_imchat_text);
        server = AppRun.restartServer(() -> {
            for (String t : new String[] {"丢掉", "重发"}) {
                text.setText(t);
                chat.findViewById(R.id.button_imchat_send).performClick();
            }
            return AppRun.waitUntil(() -> count(chat) == 3 && "发送失败".equals(((TextView) row(chat, 2)
                    .findViewById(R.id.textView_chatitem_myvoicetimecount)).getText().toString()), 15000);
        });
        assertEquals("发送失败", ((TextView) row(chat, 1).findViewById(R.id.textView_chatitem_myvoicetimecount)).getText().toString());
        assertTrue(AppRun.waitUntil(() -> server.getUser("1001").isOnline(), 30000));
        row(chat, 1).findViewById(R.id.textView_chatitem_myvoicetimecount).performClick();
        menu("删除消息");
        assertEquals(2, count(chat));
        try (PeerClient peer = new PeerClient(server.getTcpPort(), "1002", "123456")) {
            row(chat, 1).findViewById(R.id.textView_chatitem_myvoicetimecount).performClick();
            menu("重新发送");
            assertEquals("重发", peerFetch(notifyKey(peer)));
        }
        assertTrue(AppRun.waitUntil(() -> row(chat, 1).findViewById(R.id.textView_chatitem_myvoicetimecount).getVisibility() == View.GONE, 5000));
        chat.finish();
        // the deleted one is gone from the chat's history as well
        IMChatActivity again = openChat(openImList(), "李四");
        assertEquals(2, count(again));
    }

    @Test
    public void atStartSendingMessagesFailAndOldFilesGo() throws Exception {
        java.io.File old = write(temp("old.amr"), "amr"), older = write(temp("older.amr"), "amr");
        com.evrelin.im.packet.IMMessage m = new com.evrelin.im.packet.IMMessage();
        m.setDesID(2);
        m.setDesName("李四");
        m.setSenderID(com.evrelin.core.SessionState.getInstance().getUserInfo().getUserID());
        m.setMessage("没发完");
        m.SetSendStatus(1);
        com.evrelin.im.IMDBManager.insertIMMessage(m);
        m.setMessageType(3);
        m.SetSendStatus(0);
        m.SetFileUrl(old.getPath());
        m.SetSendTimeMillis(System.currentTimeMillis() - 16L * 24 * 3600 * 1000);
        com.evrelin.im.IMDBManager.insertIMMessage(m);
        tearDown();
        main = AppRun.loginToMain("1001", "123456");
        assertTrue(AppRun.waitUntil(() -> !old.exists(), 5000));
        assertTrue(older.exists());
        // the daily alarm removes them again
        m.SetFileUrl(older.getPath());
        com.evrelin.im.IMDBManager.insertIMMessage(m);
        boolean daily = false;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(
                (android.app.AlarmManager) main.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (a.getIntervalMs() == 24 * 3600 * 1000L && "AlarmBroadcastDeleteIMFileAction".equals(Shadows.shadowOf(a.operation).getSavedIntent().getAction())) {
                a.operation.send();
                daily = true;
            }
        }
        assertTrue(daily);
        assertTrue(AppRun.waitUntil(() -> !older.exists(), 5000));
        // the message left sending shows as failed in its chat
        com.evrelin.im.entity.ImEntity e = new com.evrelin.im.entity.ImEntity();
        e.setEntityId(2);
        e.setName("李四");
        com.evrelin.im.IMDBManager.saveLastContactEntity(e);
        IMService.getInstance().initIMGroup();
        IMChatActivity chat = openChat(openImList(), "李四");
        assertEquals("发送失败", ((TextView) row(chat, 0).findViewById(R.id.textView_chatitem_myvoicetimecount)).getText().toString());
    }
}
