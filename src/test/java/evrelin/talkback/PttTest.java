package evrelin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;
import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.main.activity.GroupPersonActivity;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.main.activity.QYTXLActivity;
import com.evrelin.main.activity.SearchPersonActivity;
import com.evrelin.main.activity.SettingActivity;
import com.evrelin.ptt.activity.GroupTalkRecordActivity;
import com.evrelin.ptt.activity.PttGroupListActivity2;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;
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
        AppConfig.setCurrentGroupId(1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the microphone: a tone, one 20 ms frame per read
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

    /** Leaves the main screen as 退出系统 does: the session ends with it. */
    private static void close(MainActivity main) {
        main.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static int le(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private PeerClient peer(String account) throws Exception {
        peer = new PeerClient(server.getTcpPort(), account, "123456");
        assertNotNull(peer.next(0x0A, 5000));
        return peer;
    }

    private void offline(PeerClient p) throws Exception {
        p.close();
        assertTrue(AppRun.waitUntil(() -> !server.getUser("1002").isOnline(), 5000));
    }

    /** Logs 1001 in and waits until the main screen shows the group with its online/total count. */
    private void login(String group) throws Exception {
        main = AppRun.loginToMain("1001", "123456");
        assertTrue(groupIs(group));
    }

    private boolean groupIs(String group) throws Exception {
        return AppRun.waitUntil(() -> text(R.id.textViewcurrgroup).equals(group), 10000);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean statusIs(String s) throws Exception {
        return AppRun.waitUntil(() -> s.equals(text(R.id.textViewspeekstatus)), 10000);
    }

    private void key(String action) {
        main.sendBroadcast(new Intent("android.intent.action." + action));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static String rows(AdapterView<?> list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append(AppRun.texts(list.getAdapter().getView(i, null, list)).replace('\n', ' ').trim()).append('|');
        }
        return b.toString();
    }

    private static void click(AdapterView<?> list, String rowText) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (AppRun.texts(v).contains(rowText)) {
                list.performItemClick(v, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + rowText + " in " + rows(list));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String dialog(boolean title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(title ? Shadows.shadowOf(d).getTitle() : Shadows.shadowOf(d).getMessage());
    }

    private static String dialogTexts() {
        return AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Taps the action of the person dialog that carries the label. */
    private static void action(Dialog dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        ((ViewGroup) found.get(0).getParent()).getChildAt(0).performClick();
    }

    /** A SOAP call to the server's web service, as another client makes it. */
    private String soap(String method, String... params) throws Exception {
        StringBuilder b = new StringBuilder("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + method + ">");
        for (int i = 0; i < params.length; i += 2) b.append('<').append(params[i]).append('>').append(params[i + 1]).append("</").append(params[i]).append('>');
        b.append("</").append(method).append("></soap:Body></soap:Envelope>");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + "/PttService").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(b.toString().getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8").replaceAll("(?s).*<" + method + "Result>(.*)</" + method + "Result>.*", "$1");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> type, String name, Object of) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(of);
    }

    /** The peer takes group gid's floor, and the screen shows the peer talking. */
    private void peerTakesTheFloor(PeerClient p, int gid) throws Exception {
        p.send(0x07, le(gid));
        assertEquals(0, p.next(0x07, 5000).body[0]);
        assertTrue(statusIs("【李四】正在讲话"));
    }

    /** The peer speaks in group gid: floor, frames of a tone, release. */
    private static void peerTalks(PeerClient p, int gid, int frames) throws Exception {
        p.send(0x07, le(gid));
        assertEquals(0, p.next(0x07, 5000).body[0]);
        SpeexEncoder enc = new SpeexEncoder();
        enc.init(0, 10, 8000, 1);
        short[] tone = new short[160];
        for (int i = 0; i < 160; i++) tone[i] = (short) (6000 * Math.sin(i * 0.2));
        for (int f = 0; f < frames; f++) {
            enc.processData(tone, 0, 160);
            byte[] bits = new byte[enc.getProcessedDataByteSize()];
            enc.getProcessedData(bits, 0);
            p.send(0x05, ByteBuffer.allocate(4 + bits.length).order(ByteOrder.LITTLE_ENDIAN).putInt(2).put(bits).array());
            Thread.sleep(20);
        }
        p.send(0x08, le(gid));
    }

    @Test
    public void groupsLoadAndTheFirstGroupIsActivatedWithItsCount() throws Exception {
        AppConfig.setCurrentGroupId(99);
        peer("1002");
        login("一组(2/2)");
        assertEquals(1, SessionState.getInstance().getUserInfo().getCurrentGroup().getID());
        assertEquals(1, server.getUser("1001").getCurrentGroup());
    }

    @Test
    public void pressToTalkSendsSpeexAndHearsThePeer() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        key("ACTION_PTTKEY_DOWN");
        assertTrue(statusIs("【我】正在讲话"));
        assertTrue(speakAnimating());
        PeerClient.Frame start = p.next(0x09, 5000);
        assertEquals(1, le(start.body, 0));
        assertEquals("张三", new String(start.body, 8, start.body.length - 8, "GB2312"));
        PeerClient.Frame voice = p.next(0x05, 5000);
        assertEquals(1, le(voice.body, 0));
        assertTrue("encoded size sent: " + voice.body.length, voice.body.length < 4 + 160);
        SpeexDecoder dec = new SpeexDecoder();
        dec.init(0, 8000, 1, false);
        dec.processData(voice.body, 4, voice.body.length - 4);
        assertEquals(320, dec.getProcessedDataByteSize());
        key("ACTION_PTTKEY_UP");
        assertTrue(statusIs("话权空闲"));
        assertFalse(speakAnimating());
        assertNotNull(p.next(0x08, 5000));
        assertTrue(AppRun.waitUntil(() -> server.getFloorHolder(1) == null, 5000));

        int before = HeardTrack.samples.get();
        p.send(0x07, le(1));
        assertTrue(statusIs("【李四】正在讲话"));
        assertTrue(speakAnimating());
        peerTalks(p, 1, 10);
        assertTrue(AppRun.waitUntil(() -> HeardTrack.samples.get() - before >= 1600, 5000));
        assertTrue(statusIs("话权空闲"));
        assertFalse(speakAnimating());
    }

    /** Whether the main screen's speak image is animating. */
    private boolean speakAnimating() {
        return ((android.graphics.drawable.AnimationDrawable) main.findViewById(R.id.imageViewspeekanim).getBackground()).isRunning();
    }

    @Test
    public void floorRules() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        peerTakesTheFloor(p, 1);
        key("PTT.down");
        assertTrue(AppRun.waitUntil(() -> "话权忙！".equals(toast()), 8000));
        key("PTT.up");
        Map<String, Object> config = field(SessionState.class, "configMap", SessionState.getInstance());
        config.put("ReceiveAmrTimeout", 1);
        assertTrue(statusIs("话权空闲"));
        p.send(0x08, le(1));
        assertTrue(AppRun.waitUntil(() -> server.getFloorHolder(1) == null, 5000));

        config.put("PttSpeekTimeout", 2);
        key("PTT.down");
        assertTrue(statusIs("【我】正在讲话"));
        assertNotNull(p.next(0x08, 6000));
        assertTrue(statusIs("话权空闲"));
        key("PTT.up");

        offline(p);
        assertTrue(groupIs("一组(1/2)"));
        key("PTT.down");
        assertTrue(AppRun.waitUntil(() -> "当前没有在线组员，无法发言！".equals(toast()), 5000));
    }

    @Test
    public void aTapWhileAnotherSeemsToSpeakLeavesNoTalkAfterTheKeyIsUp() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        peerTakesTheFloor(p, 1);
        // The peer falls silent without a release: the server hands the floor on, the screen still shows the peer.
        server.setFloorIdleTimeout(100);
        try {
            Thread.sleep(300);
            key("PTT.down");
            key("PTT.up");
            assertFalse(AppRun.waitUntil(() -> "【我】正在讲话".equals(text(R.id.textViewspeekstatus)), 3000));
        } finally {
            server.setFloorIdleTimeout(30000);
        }
    }

    @Test
    public void myTurnTakenWhileAMonitoredGroupTalksOutlastsThatTalk() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        PttGroupListActivity2 groups = start(PttGroupListActivity2.class, new Intent());
        ListView list = groups.findViewById(R.id.listViewgrouplist);
        click(list, "调度中心");
        Set<Integer> monitors = field(PttServer.User.class, "monitors", server.getUser("1001"));
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewitemgrouplistradio).performClick();
        assertTrue(AppRun.waitUntil(() -> monitors.contains(2), 10000));
        peerTakesTheFloor(p, 2);
        key("PTT.down");
        assertTrue(statusIs("【我】正在讲话"));
        p.send(0x08, le(2));
        assertFalse(AppRun.waitUntil(() -> !"【我】正在讲话".equals(text(R.id.textViewspeekstatus)), 1500));
        key("PTT.up");
        assertTrue(statusIs("话权空闲"));
    }

    @Test
    public void temporaryGroupFromAPeerIsActivatedAndTalksAlone() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        String gid = soap("CreateTempGroup2", "username", "1002", "password", "123456", "groupname", "(临)李四,张三", "personids", "1", "isforce", "0", "orgid", "1");
        assertTrue(AppRun.waitUntil(() -> text(R.id.textViewcurrgroup).startsWith("(临)李四,张三("), 10000));
        assertEquals(Integer.parseInt(gid), SessionState.getInstance().getUserInfo().getCurrentGroup().getID());
        offline(p);
        key("PTT.down");
        assertTrue(statusIs("【我】正在讲话"));
        key("PTT.up");
        assertTrue(statusIs("话权空闲"));
        soap("DeleteGroup", "ua", "1002", "psw", "123456", "gid", gid);
        assertTrue(groupIs("一组(1/2)"));
    }

    @Test
    public void membersScreenShowsStatusFiltersAndRefreshes() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        GroupPersonActivity members = start(GroupPersonActivity.class, new Intent().putExtra("isforsmallptt", true));
        ListView list = members.findViewById(R.id.listViewgroupperson_list);
        assertEquals("李四 1002 在线|我 1001 在线|", rows(list));
        EditText search = members.findViewById(R.id.textview_pinyinsearch);
        search.setText("lis");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("1001");
        assertEquals("我 1001 在线|", rows(list));
        search.setText("");
        offline(p);
        SwipeRefreshLayout.OnRefreshListener pull = field(SwipeRefreshLayout.class, "mListener", members.findViewById(R.id.swiperefreshlayout1));
        pull.onRefresh();
        assertTrue(AppRun.waitUntil(() -> !rows(list).contains("李四 1002 在线"), 10000));
    }

    @Test
    public void lastGroupIsActivatedAndMembersArePagedAndRemapped() throws Exception {
        AppConfig.setCurrentGroupId(3);
        login("大组(1/82)");
        assertEquals(3, server.getUser("1001").getCurrentGroup());
        AppRun.logout();
        close(main);
        server = AppRun.server();
        peer("1002");
        AppConfig.setCurrentGroupId(2);
        login("二组(1/2)");
        GroupPersonActivity members = start(GroupPersonActivity.class, new Intent());
        assertTrue(rows(members.findViewById(R.id.listViewgroupperson_list)).contains("李四 1002 在别组"));
    }

    @Test
    public void talkRecordsListHeardTalksAndPlayOne() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        for (int i = 0; i < 11; i++) {
            peerTalks(p, 1, 3);
            assertTrue(statusIs("话权空闲"));
        }
        ViewPager pager = main.findViewById(R.id.mainbtnviewpager);
        View button = null;
        for (int page = 0; button == null && page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            ShadowLooper.idleMainLooper();
            ArrayList<View> found = new ArrayList<>();
            pager.findViewsWithText(found, "对讲记录", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) button = ((View) found.get(0).getParent()).findViewById(R.id.imageButtonaction);
        }
        button.performClick();
        GroupTalkRecordActivity records = AppRun.next(main, GroupTalkRecordActivity.class);
        ListView list = records.findViewById(R.id.listView_gtr_list);
        assertEquals(10, list.getAdapter().getCount());
        assertTrue(rows(list).contains("李四"));
        AbsListView.OnScrollListener scroll = field(AbsListView.class, "mOnScrollListener", list);
        scroll.onScroll(list, 0, list.getChildCount(), 10);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(list.getAdapter().getCount() > 10);
        int before = HeardTrack.samples.get();
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        row.findViewById(R.id.linearlayout_gtr_item_audio_left).performClick();
        assertTrue(AppRun.waitUntil(() -> HeardTrack.samples.get() - before >= 480, 5000));
    }

    @Test
    public void temporaryGroupCallFromMembersAndPersonDialog() throws Exception {
        PeerClient p = peer("1002");
        login("一组(2/2)");
        GroupPersonActivity members = start(GroupPersonActivity.class, new Intent().putExtra("isforsmallptt", true));
        click(members.findViewById(R.id.listViewgroupperson_list), "李四");
        members.onMenuItemSelected(0, new RoboMenuItem().setTitle("呼叫"));
        assertTrue(AppRun.waitUntil(members::isFinishing, 10000));
        ShadowActivity shadow = Shadows.shadowOf(members);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        int gid = shadow.getResultIntent().getIntExtra("groupid", 0);
        assertEquals(2, server.getGroup(gid).type);
        assertEquals(Arrays.asList(1, 2), server.getGroup(gid).members);
        assertTrue(shadow.getResultIntent().getStringExtra("groupname").startsWith("(临)李四"));
        PeerClient.Frame told;
        do {
            told = p.next(0x12, 5000);
        } while (told != null && !told.text().contains("\"NTGP\""));
        assertNotNull(told);
        soap("DeleteGroup", "ua", "1001", "psw", "123456", "gid", String.valueOf(gid));

        members = start(GroupPersonActivity.class, new Intent());
        click(members.findViewById(R.id.listViewgroupperson_list), "李四");
        Dialog person = ShadowDialog.getLatestDialog();
        offline(p);
        action(person, "对讲呼叫");
        assertTrue(AppRun.waitUntil(() -> dialog(false).equals("创建群组失败，对方不在线！"), 10000));

        peer("1002");
        action(person, "对讲呼叫");
        assertTrue(AppRun.waitUntil(() -> dialog(true).equals("临时群组"), 10000));
        int created = 0;
        for (int g = 10000; g < 10100; g++) if (server.getGroup(g) != null) created = g;
        assertTrue(created > gid);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        int id = created;
        assertTrue(AppRun.waitUntil(() -> server.getGroup(id) == null, 5000));
    }

    @Test
    public void personDialogCallsTextsAndAddsTheContact() throws Exception {
        peer("1002");
        login("一组(2/2)");
        GroupPersonActivity members = start(GroupPersonActivity.class, new Intent());
        click(members.findViewById(R.id.listViewgroupperson_list), "李四");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowActivity shadow = Shadows.shadowOf(members);
        String started = "";
        for (String label : new String[]{"拨打电话", "发送短信", "加入通讯录"}) {
            action(dialog, label);
            Intent i = shadow.getNextStartedActivity();
            started += i.getAction() + " " + (i.getData() != null ? i.getData() : i.getStringExtra(ContactsContract.Intents.Insert.NAME)
                    + " " + i.getStringExtra(ContactsContract.Intents.Insert.PHONE)) + "|";
        }
        assertEquals(Intent.ACTION_CALL + " tel:1002|" + Intent.ACTION_SENDTO + " smsto:1002|" + Intent.ACTION_INSERT + " 李四 1002|", started);
    }

    @Test
    public void groupListBrowsesMonitorsAndActivates() throws Exception {
        login("一组(1/2)");
        PttGroupListActivity2 groups = start(PttGroupListActivity2.class, new Intent());
        ListView list = groups.findViewById(R.id.listViewgrouplist);
        assertEquals("调度中心|应急中心|", rows(list));
        click(list, "应急中心");
        assertEquals("大组|", rows(list));
        assertTrue(AppRun.texts(groups.findViewById(R.id.linearLayoutdhtextview)).contains("应急中心"));
        groups.onBackPressed();
        click(list, "调度中心");
        assertEquals("一组|二组|", rows(list));
        Set<Integer> monitors = field(PttServer.User.class, "monitors", server.getUser("1001"));
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewitemgrouplistradio).performClick();
        assertTrue(AppRun.waitUntil(() -> AppConfig.getMonitorGroups().contains("2"), 10000));
        assertTrue(monitors.contains(2));
        assertEquals("一组|二组|", rows(list));
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewitemgrouplistradio).performClick();
        assertTrue(AppRun.waitUntil(() -> !AppConfig.getMonitorGroups().contains("2"), 10000));
        assertTrue(!monitors.contains(2));
        click(list, "二组");
        assertTrue(AppRun.waitUntil(groups::isFinishing, 10000));
        assertEquals(2, Shadows.shadowOf(groups).getResultIntent().getIntExtra("groupid", 0));
    }

    @Test
    public void groupListRefreshedInsideAnOrgShowsTheRoot() throws Exception {
        login("一组(1/2)");
        PttGroupListActivity2 groups = start(PttGroupListActivity2.class, new Intent());
        ListView list = groups.findViewById(R.id.listViewgrouplist);
        click(list, "应急中心");
        assertEquals("大组|", rows(list));
        groups.findViewById(R.id.imageButtonbasesubbtn).performClick();
        assertTrue(AppRun.waitUntil(() -> Shadows.shadowOf(groups).getResultIntent() != null, 10000));
        assertEquals("调度中心|应急中心|", rows(list));
        click(list, "调度中心");
        assertEquals("一组|二组|", rows(list));
    }

    @Test
    public void directoryLoadsBrowsesSearchesAndOpensAPerson() throws Exception {
        login("一组(1/2)");
        QYTXLActivity txl = start(QYTXLActivity.class, new Intent());
        ExpandableListView list = txl.findViewById(R.id.expandableListView_departperson);
        assertTrue(AppRun.waitUntil(() -> tree(list, null).contains("李四"), 10000));
        assertTrue(tree(list, null).contains("一队二班"));
        tree(list, "一队二班");
        assertEquals(81, tree(list, null).split("队员1").length - 1);
        assertEquals("调度一队 > 一队二班 >", AppRun.texts(txl.findViewById(R.id.linearLayoutdhtextview)).replaceAll("\\s+", " ").trim());
        ((EditText) txl.findViewById(R.id.clearEditText_search)).setText("队长");
        txl.findViewById(R.id.button_searchduty).performClick();
        assertEquals("张三 队长,1001|", tree(list, null));
        ((EditText) txl.findViewById(R.id.clearEditText_search)).setText("李");
        txl.findViewById(R.id.button_searchperson).performClick();
        tree(list, "李四");
        assertTrue(dialogTexts().contains("1002"));
    }

    /** The children of an expandable list, one a row; taps the first child that shows the given text. */
    private static String tree(ExpandableListView list, String tap) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        StringBuilder b = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View v = a.getChildView(g, c, false, null, list);
                String row = AppRun.texts(v).replace('\n', ' ').trim();
                if (tap != null && row.contains(tap)) {
                    list.performItemClick(v, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), a.getChildId(g, c));
                    return row;
                }
                b.append(row).append('|');
            }
        }
        if (tap != null) throw new AssertionError("no " + tap + " in " + b);
        return b.toString();
    }

    @Test
    public void userSearchFromSettingsListsAccountsAndOpensAPerson() throws Exception {
        login("一组(1/2)");
        main.onOptionsItemSelected(new RoboMenuItem().setTitle("系统设置"));
        Activity settings = AppRun.next(main, SettingActivity.class);
        settings.findViewById(R.id.buttonSearchPerson).performClick();
        SearchPersonActivity search = AppRun.next(settings, SearchPersonActivity.class);
        ((EditText) search.findViewById(R.id.textview_pinyinsearch)).setText("100");
        search.findViewById(R.id.btnSearch).performClick();
        ListView list = search.findViewById(R.id.listViewgroupperson_list);
        assertTrue(AppRun.waitUntil(() -> list.getAdapter().getCount() == 4, 10000));
        assertTrue(rows(list).contains("1009"));
        click(list, "李四");
        assertTrue(dialogTexts().contains("1002"));
    }
}
