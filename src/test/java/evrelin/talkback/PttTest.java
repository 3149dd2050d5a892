package evrelin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioTrack;
import android.widget.TextView;

import com.evrelin.core.SessionState;
import com.evrelin.main.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import pttserver.PttServer;

/** Group talk: groups and members, press to talk both ways, talk records, temporary groups, group list, directory. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PttTest.HeardTrack.class)
public class PttTest {
    /** The speaker: counts the samples the app writes into an AudioTrack. */
    @Implements(AudioTrack.class)
    public static class HeardTrack extends ShadowAudioTrack {
        static final AtomicInteger samples = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            samples.addAndGet(size);
            return size;
        }
    }

    private PttServer server;
    private PeerClient peer;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        com.evrelin.core.AppConfig.setCurrentGroupId(1);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int t;

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) buf[offset + i] = (short) (8000 * Math.sin(t++ * 0.3));
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) peer.close();
        AppRun.logout();
        if (main != null) close(main);

    }

    private static byte[] le(int... values) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(values.length * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static int le(byte[] b, int off) {
        return java.nio.ByteBuffer.wrap(b, off, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private PeerClient peer(String account) throws Exception {
        peer = new PeerClient(server.getTcpPort(), account, "123456");
        assertNotNull(peer.next(0x0A, 5000));
        return peer;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean statusIs(MainActivity main, String s) throws Exception {
        return AppRun.waitUntil(() -> s.equals(text(main, R.id.textViewspeekstatus)), 10000);
    }

    @Test
    public void groupsLoadAndTheCurrentGroupIsActivatedWithItsCount() throws Exception {
        peer("1002");
        main = AppRun.loginToMain("1001", "123456");
        assertTrue(AppRun.waitUntil(() -> text(main, R.id.textViewcurrgroup).equals("一组(2/2)"), 10000));
        assertEquals(1, SessionState.getInstance().getUserInfo().getCurrentGroup().getID());
        assertEquals(1, server.getUser("1001").getCurrentGroup());
    }

    @Test
    public void pressToTalkSendsSpeexAndHearsThePeer() throws Exception {
        PeerClient p = peer("1002");
        main = AppRun.loginToMain("1001", "123456");
        assertTrue(AppRun.waitUntil(() -> text(main, R.id.textViewcurrgroup).equals("一组(2/2)"), 10000));

        main.sendBroadcast(new Intent("android.intent.action.ACTION_PTTKEY_DOWN"));
        assertTrue(statusIs(main, "【我】正在讲话"));
        PeerClient.Frame start = p.next(0x09, 5000);
        assertEquals(1, le(start.body, 0));
        assertEquals("张三", new String(start.body, 8, start.body.length - 8, "GB2312"));
        PeerClient.Frame voice = p.next(0x05, 5000);
        assertEquals(1, le(voice.body, 0));
        assertTrue("encoded size sent: " + voice.body.length, voice.body.length < 4 + 160);
        short[] pcm = new short[160];
        org.xiph.speex.SpeexDecoder dec = new org.xiph.speex.SpeexDecoder();
        dec.init(0, 8000, 1, false);
        dec.processData(voice.body, 4, voice.body.length - 4);
        assertEquals(320, dec.getProcessedDataByteSize());
        main.sendBroadcast(new Intent("android.intent.action.ACTION_PTTKEY_UP"));
        assertTrue(statusIs(main, "话权空闲"));
        assertNotNull(p.next(0x08, 5000));
        assertTrue(AppRun.waitUntil(() -> server.getFloorHolder(1) == null, 5000));

        p.send(0x07, le(1));
        assertEquals(0, p.next(0x07, 5000).body[0]);
        assertTrue(statusIs(main, "【李四】正在讲话"));
        int before = HeardTrack.samples.get();
        org.xiph.speex.SpeexEncoder enc = new org.xiph.speex.SpeexEncoder();
        enc.init(0, 10, 8000, 1);
        short[] tone = new short[160];
        for (int i = 0; i < 160; i++) tone[i] = (short) (6000 * Math.sin(i * 0.2));
        for (int f = 0; f < 10; f++) {
            enc.processData(tone, 0, 160);
            byte[] bits = new byte[enc.getProcessedDataByteSize()];
            enc.getProcessedData(bits, 0);
            byte[] body = new byte[4 + bits.length];
            System.arraycopy(le(2), 0, body, 0, 4);
            System.arraycopy(bits, 0, body, 4, bits.length);
            p.send(0x05, body);
        }
        assertTrue(AppRun.waitUntil(() -> HeardTrack.samples.get() - before >= 1600, 5000));
        p.send(0x08, le(1));
        assertTrue(statusIs(main, "话权空闲"));
    }

    /** Leaves the main screen as 退出系统 does: the session ends with it. */
    private static void close(MainActivity main) {
        main.finish();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
    }

    /** Logs 1001 in and waits until the main screen shows the group with its online/total count. */
    private MainActivity login(String group) throws Exception {
        main = AppRun.loginToMain("1001", "123456");
        assertTrue(text(main, R.id.textViewcurrgroup), AppRun.waitUntil(() -> text(main, R.id.textViewcurrgroup).equals(group), 10000));
        return main;
    }

    private static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        return org.robolectric.Robolectric.buildActivity(type, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static String rows(android.widget.AdapterView<?> list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append(AppRun.texts(list.getAdapter().getView(i, null, list)).replace('\n', ' ').trim()).append('|');
        }
        return b.toString();
    }

    private static void click(android.widget.AdapterView<?> list, String rowText) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View v = list.getAdapter().getView(i, null, list);
            if (AppRun.texts(v).contains(rowText)) {
                list.performItemClick(v, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + rowText + " in " + rows(list));
    }

    private static void menu(android.app.Activity a, String title) {
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem();
        item.setTitle(title);
        a.onMenuItemSelected(0, item);
    }

    private static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    private static String dialogMessage() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage());
    }

    /** A SOAP call to the server's web service, as another client would make it. */
    private String soap(String method, String... params) throws Exception {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + method + " xmlns=\"http://www.vendor.example/\">");
        for (int i = 0; i < params.length; i += 2) b.append('<').append(params[i]).append('>').append(params[i + 1]).append("</").append(params[i]).append('>');
        b.append("</").append(method).append("></soap:Body></soap:Envelope>");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.getHttpPort() + "/PttService").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.getOutputStream().write(b.toString().getBytes("UTF-8"));
        String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
        return reply.replaceAll("(?s).*<" + method + "Result>(.*)</" + method + "Result>.*", "$1");
    }

    private static void config(String key, Object value) throws Exception {
        java.lang.reflect.Field f = SessionState.class.getDeclaredField("configMap");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") java.util.Map<String, Object> m = (java.util.Map<String, Object>) f.get(SessionState.getInstance());
        m.put(key, value);
    }

    /** The peer speaks in group gid: floor, frames of a tone, release. */
    private static void peerTalks(PeerClient p, int gid, int frames) throws Exception {
        p.send(0x07, le(gid));
        assertEquals(0, p.next(0x07, 5000).body[0]);
        org.xiph.speex.SpeexEncoder enc = new org.xiph.speex.SpeexEncoder();
        enc.init(0, 10, 8000, 1);
        short[] tone = new short[160];
        for (int i = 0; i < 160; i++) tone[i] = (short) (6000 * Math.sin(i * 0.2));
        for (int f = 0; f < frames; f++) {
            enc.processData(tone, 0, 160);
            byte[] bits = new byte[enc.getProcessedDataByteSize()];
            enc.getProcessedData(bits, 0);
            java.nio.ByteBuffer body = java.nio.ByteBuffer.allocate(4 + bits.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            p.send(0x05, body.putInt(2).put(bits).array());
            Thread.sleep(20);
        }
        p.send(0x08, le(gid));
    }

    @Test
    public void membersScreenShowsStatusFiltersAndRefreshes() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        com.evrelin.main.activity.GroupPersonActivity members =
                start(com.evrelin.main.activity.GroupPersonActivity.class, new Intent().putExtra("isforsmallptt", true));
        android.widget.ListView list = members.findViewById(R.id.listViewgroupperson_list);
        assertEquals("李四 1002 在线|我 1001 在线|", rows(list).replaceAll("[A-Z#] ", ""));
        android.widget.EditText search = members.findViewById(R.id.textview_pinyinsearch);
        search.setText("lis");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("1001");
        assertTrue(rows(list).contains("1001") && list.getAdapter().getCount() == 1);
        search.setText("");
        p.close();
        assertTrue(AppRun.waitUntil(() -> !server.getUser("1002").isOnline(), 5000));
        menu(members, "刷新成员");
        assertTrue(AppRun.waitUntil(() -> !rows(list).contains("李四 1002 在线"), 10000));
    }

    @Test
    public void lastGroupIsActivatedAndMembersArePagedAndRemapped() throws Exception {
        com.evrelin.core.AppConfig.setCurrentGroupId(3);
        login("大组(1/82)");
        assertEquals(3, server.getUser("1001").getCurrentGroup());
        com.evrelin.core.AppConfig.setCurrentGroupId(2);
        AppRun.logout();
        close(main);
        server = AppRun.server();
        peer("1002");
        com.evrelin.core.AppConfig.setCurrentGroupId(2);
        login("二组(1/2)");
        com.evrelin.main.activity.GroupPersonActivity members =
                start(com.evrelin.main.activity.GroupPersonActivity.class, new Intent());
        assertTrue(rows(members.findViewById(R.id.listViewgroupperson_list)).contains("李四 1002 在别组"));
    }

    @Test
    public void floorRules() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        p.send(0x07, le(1));
        assertEquals(0, p.next(0x07, 5000).body[0]);
        assertTrue(statusIs(main, "【李四】正在讲话"));
        main.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        assertTrue(AppRun.waitUntil(() -> "话权忙！".equals(toast()), 8000));
        main.sendBroadcast(new Intent("android.intent.action.PTT.up"));
        config("ReceiveAmrTimeout", 1);
        assertTrue(statusIs(main, "话权空闲"));
        p.send(0x08, le(1));
        assertTrue(AppRun.waitUntil(() -> server.getFloorHolder(1) == null, 5000));

        config("PttSpeekTimeout", 2);
        main.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        assertTrue(statusIs(main, "【我】正在讲话"));
        assertNotNull(p.next(0x08, 6000));
        assertTrue(statusIs(main, "话权空闲"));
        main.sendBroadcast(new Intent("android.intent.action.PTT.up"));

        p.close();
        assertTrue(AppRun.waitUntil(() -> !server.getUser("1002").isOnline(), 5000));
        main.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        assertTrue(statusIs(main, "没有人员在线！"));
        main.sendBroadcast(new Intent("android.intent.action.PTT.up"));
        main.activeDefaultPTTGroup();
        assertTrue(AppRun.waitUntil(() -> text(main, R.id.textViewcurrgroup).equals("一组(1/2)"), 10000));
        main.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        assertTrue(AppRun.waitUntil(() -> "当前没有在线组员，无法发言！".equals(toast()), 5000));
    }

    @Test
    public void temporaryGroupFromAPeerIsActivatedAndTalksAlone() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        String gid = soap("CreateTempGroup2", "username", "1002", "password", "123456", "imei", "x", "groupname", "(临)李四,张三",
                "departid", "1", "personids", "1", "isforce", "0", "orgid", "1");
        assertTrue(AppRun.waitUntil(() -> text(main, R.id.textViewcurrgroup).startsWith("(临)李四,张三("), 10000));
        assertEquals(Integer.parseInt(gid), SessionState.getInstance().getUserInfo().getCurrentGroup().getID());
        p.close();
        assertTrue(AppRun.waitUntil(() -> !server.getUser("1002").isOnline(), 5000));
        main.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        assertTrue(statusIs(main, "【我】正在讲话"));
        main.sendBroadcast(new Intent("android.intent.action.PTT.up"));
        assertTrue(statusIs(main, "话权空闲"));
        soap("DeleteGroup", "ua", "1002", "psw", "123456", "imei", "x", "gid", gid);
        assertTrue(AppRun.waitUntil(() -> text(main, R.id.textViewcurrgroup).equals("一组(1/2)"), 10000));
    }

    @Test
    public void talkRecordsListHeardTalksAndPlayOne() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        for (int i = 0; i < 11; i++) {
            peerTalks(p, 1, 3);
            assertTrue(statusIs(main, "话权空闲"));
        }
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.mainbtnviewpager);
        android.view.View button = null;
        for (int page = 0; button == null && page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            for (int i = 0; i < pager.getChildCount() && button == null; i++) {
                android.view.ViewGroup g = (android.view.ViewGroup) pager.getChildAt(i);
                java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
                g.findViewsWithText(found, "对讲记录", android.view.View.FIND_VIEWS_WITH_TEXT);
                if (!found.isEmpty()) button = ((android.view.View) found.get(0).getParent()).findViewById(R.id.imageButtonaction);
            }
        }
        button.performClick();
        com.evrelin.ptt.activity.GroupTalkRecordActivity records = AppRun.next(main, com.evrelin.ptt.activity.GroupTalkRecordActivity.class);
        android.widget.ListView list = records.findViewById(R.id.listView_gtr_list);
        assertEquals(10, list.getAdapter().getCount());
        assertTrue(rows(list).contains("李四"));
        java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        android.widget.AbsListView.OnScrollListener scroll = (android.widget.AbsListView.OnScrollListener) f.get(list);
        scroll.onScroll(list, 0, list.getChildCount(), 10);
        scroll.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(list.getAdapter().getCount() > 10);
        int before = HeardTrack.samples.get();
        android.view.View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        row.findViewById(R.id.linearlayout_gtr_item_audio_left).performClick();
        assertTrue(AppRun.waitUntil(() -> HeardTrack.samples.get() - before >= 480, 5000));
    }

    @Test
    public void temporaryGroupCallFromMembersAndPersonDialog() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        com.evrelin.main.activity.GroupPersonActivity members =
                start(com.evrelin.main.activity.GroupPersonActivity.class, new Intent().putExtra("isforsmallptt", true));
        android.widget.ListView list = members.findViewById(R.id.listViewgroupperson_list);
        click(list, "李四");
        menu(members, "呼叫");
        assertTrue(AppRun.waitUntil(members::isFinishing, 10000));
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(members);
        assertEquals(android.app.Activity.RESULT_OK, shadow.getResultCode());
        int gid = shadow.getResultIntent().getIntExtra("groupid", 0);
        assertEquals(2, server.getGroup(gid).type);
        assertEquals(java.util.Arrays.asList(1, 2), server.getGroup(gid).members);
        assertTrue(shadow.getResultIntent().getStringExtra("groupname").startsWith("(临)李四"));
        assertTrue(p.next(0x12, 5000).text().contains("\"NTGP\""));
        soap("DeleteGroup", "ua", "1001", "psw", "123456", "imei", "x", "gid", String.valueOf(gid));

        members = start(com.evrelin.main.activity.GroupPersonActivity.class, new Intent());
        click(members.findViewById(R.id.listViewgroupperson_list), "李四");
        com.evrelin.main.activity.PersonInfoDialog dialog = (com.evrelin.main.activity.PersonInfoDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        p.close();
        assertTrue(AppRun.waitUntil(() -> !server.getUser("1002").isOnline(), 5000));
        action(dialog, "对讲呼叫");
        assertTrue(AppRun.waitUntil(() -> dialogMessage().equals("创建群组失败，对方不在线！"), 10000));

        p = peer("1002");
        action(dialog, "对讲呼叫");
        assertTrue(AppRun.waitUntil(() -> dialogTitle().equals("临时群组"), 10000));
        int created = lastGroupId();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRun.waitUntil(() -> server.getGroup(created) == null, 5000));
    }

    private static String dialogTitle() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(d).getTitle());
    }

    private int lastGroupId() {
        int id = 0;
        for (int g = 10000; g < 10100; g++) if (server.getGroup(g) != null) id = g;
        return id;
    }

    /** Taps the action of the person dialog that carries the label. */
    private static void action(android.app.Dialog dialog, String label) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_TEXT);
        ((android.view.ViewGroup) found.get(0).getParent()).getChildAt(0).performClick();
    }

    @Test
    public void personDialogCallsTextsAndAddsTheContact() throws Exception {
        peer("1002");
        login("一组(2/2)");
        com.evrelin.main.activity.GroupPersonActivity members = start(com.evrelin.main.activity.GroupPersonActivity.class, new Intent());
        click(members.findViewById(R.id.listViewgroupperson_list), "李四");
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(members);
        action(dialog, "拨打电话");
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:1002", call.getAction() + " " + call.getData());
        action(dialog, "发送短信");
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:1002", sms.getAction() + " " + sms.getData());
        action(dialog, "加入通讯录");
        Intent add = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("李四 1002", add.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME) + " "
                + add.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void groupListBrowsesMonitorsAndActivates() throws Exception {
        login("一组(1/2)");
        com.evrelin.ptt.activity.PttGroupListActivity2 groups = start(com.evrelin.ptt.activity.PttGroupListActivity2.class, new Intent());
        android.widget.ListView list = groups.findViewById(R.id.listViewgrouplist);
        assertEquals("调度中心|应急中心|", rows(list));
        click(list, "应急中心");
        assertEquals("大组|", rows(list));
        assertTrue(AppRun.texts(groups.findViewById(R.id.linearLayoutdhtextview)).contains("应急中心"));
        groups.onBackPressed();
        click(list, "调度中心");
        assertEquals("一组|二组|", rows(list));
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewitemgrouplistradio).performClick();
        assertTrue(AppRun.waitUntil(() -> server.getUser("1001").toString() != null
                && com.evrelin.core.AppConfig.getMonitorGroups().contains("2"), 10000));
        assertTrue(monitors("1001").contains(2));
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewitemgrouplistradio).performClick();
        android.view.View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(AppRun.texts(row).contains("二组"));
        row.findViewById(R.id.imageViewitemgrouplistradio).performClick();
        assertTrue(AppRun.waitUntil(() -> !com.evrelin.core.AppConfig.getMonitorGroups().contains("2"), 10000));
        assertTrue(!monitors("1001").contains(2));
        click(list, "二组");
        assertTrue(AppRun.waitUntil(groups::isFinishing, 10000));
        assertEquals(2, org.robolectric.Shadows.shadowOf(groups).getResultIntent().getIntExtra("groupid", 0));
    }

    private java.util.Set<?> monitors(String account) throws Exception {
        java.lang.reflect.Field f = PttServer.User.class.getDeclaredField("monitors");
        f.setAccessible(true);
        return (java.util.Set<?>) f.get(server.getUser(account));
    }

    @Test
    public void directoryLoadsBrowsesSearchesAndOpensAPerson() throws Exception {
        login("一组(1/2)");
        com.evrelin.main.activity.QYTXLActivity txl = start(com.evrelin.main.activity.QYTXLActivity.class, new Intent());
        android.widget.ExpandableListView list = txl.findViewById(R.id.expandableListView_departperson);
        assertTrue(AppRun.waitUntil(() -> tree(list).contains("李四"), 10000));
        assertTrue(tree(list).contains("一队二班"));
        childClick(list, "一队二班");
        assertEquals(81, childCount(list));
        assertEquals("调度一队 > 一队二班 >", AppRun.texts(txl.findViewById(R.id.linearLayoutdhtextview)).replaceAll("\\s+", " ").trim());
        ((android.widget.EditText) txl.findViewById(R.id.clearEditText_search)).setText("队长");
        txl.findViewById(R.id.button_searchduty).performClick();
        assertEquals(1, childCount(list));
        assertTrue(tree(list).contains("张三"));
        ((android.widget.EditText) txl.findViewById(R.id.clearEditText_search)).setText("李");
        txl.findViewById(R.id.button_searchperson).performClick();
        childClick(list, "李四");
        assertTrue(AppRun.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("1002"));
    }

    private static int childCount(android.widget.ExpandableListView list) {
        int n = 0;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) n += list.getExpandableListAdapter().getChildrenCount(g);
        return n;
    }

    /** Rows of an expandable list: its groups, then their children. */
    private static String tree(android.widget.ExpandableListView list) {
        android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
        StringBuilder b = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) {
            b.append(AppRun.texts(a.getGroupView(g, true, null, list)).replace('\n', ' ')).append('|');
            for (int c = 0; c < a.getChildrenCount(g); c++)
                b.append(AppRun.texts(a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, list)).replace('\n', ' ')).append('|');
        }
        return b.toString();
    }

    private static void childClick(android.widget.ExpandableListView list, String text) {
        android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            list.expandGroup(g);
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                android.view.View v = a.getChildView(g, c, false, null, list);
                if (AppRun.texts(v).contains(text)) {
                    int flat = list.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(v, flat, a.getChildId(g, c));
                    return;
                }
            }
        }
        throw new AssertionError("no child " + text + " in " + tree(list));
    }

    @Test
    public void userSearchFromSettingsListsAccountsAndOpensAPerson() throws Exception {
        login("一组(1/2)");
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem().setTitle("系统设置"));
        android.app.Activity settings = AppRun.next(main, com.evrelin.main.activity.SettingActivity.class);
        settings.findViewById(R.id.buttonSearchPerson).performClick();
        com.evrelin.main.activity.SearchPersonActivity search = AppRun.next(settings, com.evrelin.main.activity.SearchPersonActivity.class);
        ((android.widget.EditText) search.findViewById(R.id.textview_pinyinsearch)).setText("100");
        search.findViewById(R.id.btnSearch).performClick();
        android.widget.ListView list = search.findViewById(R.id.listViewgroupperson_list);
        assertTrue(AppRun.waitUntil(() -> list.getAdapter().getCount() == 3, 10000));
        assertTrue(rows(list).contains("1009"));
        click(list, "李四");
        assertTrue(AppRun.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("1002"));
    }
}
