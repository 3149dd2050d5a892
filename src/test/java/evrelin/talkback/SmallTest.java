package evrelin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.GPSInfo;
import com.evrelin.main.activity.AudioRecordActivity;
import com.evrelin.main.activity.GroupPersonActivity;
import com.evrelin.media.activity.VedioUploadActivity;
import com.evrelin.pttsmall.activity.MainActivity;
import com.evrelin.pttsmall.activity.UploadPicActivity;
import com.evrelin.pttsmall.activity.UploadVideoActivity;
import com.evrelin.pttsmall.activity.VideoRecordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import pttserver.PttServer;

/** The small variant (com.evrelin.pttsmall), started from its launcher entry; its screens by their intents as the host would. */
@RunWith(RobolectricTestRunner.class)
public class SmallTest {
    private PttServer server;
    private PeerClient peer;

    @Before
    public void setUp() throws Exception {
        SessionState.getInstance().reset();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        server = AppRun.server();
        AppConfig.saveCredentials("", "");
    }

    @After
    public void tearDown() throws Exception {
        AppRun.logout();
        if (peer != null) {
            peer.close();
        }
    }

    /** Picks the item of the activity's own options menu by its title. */
    private static void menu(android.app.Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                activity.onMenuItemSelected(0, item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private void peer() throws Exception {
        peer = new PeerClient(server.getTcpPort(), "1002", "123456");
        assertTrue(peer.next(0x0A, 5000).text().contains("\"Result\":0"));
    }

    /** Waits for the result dialog that follows the progress dialog, and returns its message. */
    private static String resultMessage() throws Exception {
        assertTrue(AppRun.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Starts the variant from its own launcher entry, as a phone's launcher does. */
    private MainActivity start() throws Exception {
        return (MainActivity) AppRun.launch("com.evrelin.pttsmall");
    }

    private ListView login(MainActivity main, String account) throws Exception {
        ((EditText) main.findViewById(R.id.editTextusername)).setText(account);
        ((EditText) main.findViewById(R.id.editTextpassword)).setText("123456");
        main.findViewById(R.id.btnlogin).performClick();
        assertTrue(AppRun.waitUntil(() -> main.findViewById(R.id.listview_grouplist) != null, 20000));
        ListView list = main.findViewById(R.id.listview_grouplist);
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(list).matches("(?s).*\\(\\d+/[1-9]\\)\n.*"), 20000));
        return list;
    }

    @Test
    public void serverMenuThenLoginShowsGroupsWithStatusAndCounts() throws Exception {
        peer();
        AppRun.pointAt(1, server.getHttpPort());
        MainActivity main = start();
        menu(main, "服务器设置");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextserverip_seting)).setText("127.0.0.1:" + server.getTcpPort());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = login(main, "1001");
        assertEquals("一组\n(2/2)\n空闲\n", AppRun.texts(list.getChildAt(0)).replace("对讲\n", ""));
        assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.radioButton_itemgroup_isactived)).isChecked());
        assertEquals(1, server.getUser("1001").getCurrentGroup());
        peer.close();
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(list).contains("(1/2)"), 10000));
    }

    @Test
    public void pttKeysTalkInTheCurrentGroup() throws Exception {
        peer();
        MainActivity main = start();
        ListView list = login(main, "1001");
        peer.send(0x07, new byte[]{1, 0, 0, 0});
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(list).contains("【李四】正在讲话"), 10000));
        peer.send(0x08, new byte[]{1, 0, 0, 0});
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(list).contains("话权空闲"), 10000));
        main.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(list).contains("【我】正在讲话"), 10000));
        assertEquals("1001", server.getFloorHolder(1).account);
        main.sendBroadcast(new Intent("android.intent.action.PTT.up"));
        assertTrue(AppRun.waitUntil(() -> server.getFloorHolder(1) == null, 10000));
        assertTrue(AppRun.texts(list).contains("话权空闲"));
        main.sendBroadcast(new Intent("com.vendor.intent.PTT_KEY").putExtra("keydown", true));
        assertTrue(AppRun.waitUntil(() -> server.getFloorHolder(1) != null, 10000));
        main.sendBroadcast(new Intent("com.vendor.intent.PTT_KEY").putExtra("keydown", false));
        assertTrue(AppRun.waitUntil(() -> server.getFloorHolder(1) == null, 10000));
        main.onKeyUp(27, new KeyEvent(KeyEvent.ACTION_UP, 27));
        assertEquals(UploadPicActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onKeyUp(131, new KeyEvent(KeyEvent.ACTION_UP, 131));
        Intent video = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(VedioUploadActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getBooleanExtra("AutoStartRecord", false));
        main.onKeyUp(278, new KeyEvent(KeyEvent.ACTION_UP, 278));
        assertEquals(AudioRecordActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberMenuCallsTemporaryGroupThenTapAndRefreshGroups() throws Exception {
        peer();
        MainActivity main = start();
        ListView list = login(main, "1001");
        menu(main, "查看成员");
        Intent intent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra("isforsmallptt", false));
        GroupPersonActivity members = Robolectric.buildActivity(GroupPersonActivity.class, intent).setup().get();
        ListView people = members.findViewById(R.id.listViewgroupperson_list);
        people.performItemClick(people.getChildAt(0), 0, 0);
        assertTrue(AppRun.texts(people.getChildAt(0)).contains("李四"));
        menu(members, "呼叫");
        assertTrue(AppRun.waitUntil(members::isFinishing, 10000));
        PeerClient.Frame told;
        do {
            told = peer.next(0x12, 5000);
        } while (!told.text().contains("\"NTGP\""));
        Shadows.shadowOf(main).receiveResult(intent, Shadows.shadowOf(members).getResultCode(), Shadows.shadowOf(members).getResultIntent());
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(list).startsWith("(临)李四,张三\n(2/2)"), 10000));
        int temp = server.getUser("1001").getCurrentGroup();
        assertEquals("(临)李四,张三", server.getGroup(temp).name);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(list).startsWith("一组\n(2/2)"), 10000));
        assertEquals(1, server.getUser("1001").getCurrentGroup());
        server.getGroup(temp).name = "(临)改名";
        menu(main, "刷新群组");
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(list).matches("(?s)一组\n\\(2/2\\)\n.*\\(临\\)改名\n.*"), 10000));
        com.evrelin.ptt.PTTGroupService.deleteGroup(temp);
        menu(main, "拍照回传");
        assertEquals(UploadPicActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu(main, "视频回传");
        intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(VedioUploadActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("IsForSmallScreen", false));
        menu(main, "返回桌面");
        assertTrue(Shadows.shadowOf(main).isTaskMovedToBack());
        menu(main, "退出");
        assertTrue(main.isFinishing());
    }

    @Test
    public void photoTakenWithItsPositionUploadsOverCommand2() throws Exception {
        MainActivity main = start();
        login(main, "1001");
        menu(main, "拍照回传");
        UploadPicActivity pic = AppRun.next(main, UploadPicActivity.class);
        menu(pic, "上传");
        assertEquals("请先拍摄或选择照片！", ShadowToast.getTextOfLatestToast());
        GPSInfo here = new GPSInfo();
        here.setLat("30.5");
        here.setLng("-104.25");
        PTTRunTime.getInstance().setGpsInfoProvider(() -> here);
        File shot = takePhoto(pic);
        PTTRunTime.getInstance().setGpsInfoProvider(() -> null);
        ((EditText) pic.findViewById(R.id.editText_uppic_remark)).setText("现场");
        int before = server.getUploads().size();
        menu(pic, "上传");
        assertEquals("图片上传成功！", resultMessage());
        Map<String, Object> up = server.getUploads().get(before);
        Map<?, ?> info = (Map<?, ?>) up.get("Info");
        assertEquals(2, up.get("Cmd"));
        assertEquals("1001/" + shot.getName(), up.get("Path"));
        assertEquals("现场", info.get("Remark"));
        assertEquals("30.5", info.get("Lat"));
        assertEquals("-104.25", info.get("Lng"));
    }

    @Test
    public void photoKeptWhenTheCameraIsOpenedAgainAndCancelled() throws Exception {
        MainActivity main = start();
        login(main, "1001");
        menu(main, "拍照回传");
        UploadPicActivity pic = AppRun.next(main, UploadPicActivity.class);
        File shot = takePhoto(pic);
        Thread.sleep(5);
        menu(pic, "拍照");
        Intent again = Shadows.shadowOf(pic).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(pic).receiveResult(again, Activity.RESULT_CANCELED, new Intent());
        int before = server.getUploads().size();
        menu(pic, "上传");
        assertEquals("图片上传成功！", resultMessage());
        assertEquals("1001/" + shot.getName(), server.getUploads().get(before).get("Path"));
    }

    @Test
    public void videoRecordedThenUploadedOverCommand3() throws Exception {
        login(start(), "1001");
        UploadVideoActivity upload = Robolectric.buildActivity(UploadVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UploadVideoActivity.class)).setup().get();
        menu(upload, "上传");
        assertEquals("请先拍摄或选择录像！", ShadowToast.getTextOfLatestToast());
        menu(upload, "拍摄录像");
        Intent intent = Shadows.shadowOf(upload).getNextStartedActivityForResult().intent;
        VideoRecordActivity record = Robolectric.buildActivity(VideoRecordActivity.class, intent).setup().get();
        SurfaceView surface = record.findViewById(R.id.surfaceView_videorecord);
        for (SurfaceHolder.Callback c : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        Button button = record.findViewById(R.id.button_videorecord_start);
        button.performClick();
        assertEquals("停止", button.getText().toString());
        button.performClick();
        assertTrue(record.isFinishing());
        Intent result = Shadows.shadowOf(record).getResultIntent();
        File video = new File(result.getStringExtra("videfileourl"));
        assertTrue(video.getParentFile().isDirectory());
        java.nio.file.Files.write(video.toPath(), new byte[30000]);
        Shadows.shadowOf(upload).receiveResult(intent, Activity.RESULT_OK, result);
        int before = server.getUploads().size();
        menu(upload, "上传");
        assertEquals("录像上传成功！", resultMessage());
        Map<String, Object> up = server.getUploads().get(before);
        assertEquals(3, up.get("Cmd"));
        assertEquals("1001/" + video.getName(), up.get("Path"));
        assertEquals(30000L, ((Number) up.get("Size")).longValue());
    }

    @Test
    public void serverLossShownThenReconnectReactivatesGroup() throws Exception {
        MainActivity main = start();
        ListView list = login(main, "1001");
        android.widget.TextView status = main.findViewById(R.id.textView_serverconnectstatus);
        AppRun.restartServer(() -> {
            assertTrue(AppRun.waitUntil(status::isShown, 10000));
            return null;
        });
        assertEquals("与服务器断开连接", status.getText().toString());
        server = AppRun.server();
        assertTrue(AppRun.waitUntil(() -> !status.isShown() && server.getUser("1001").isOnline(), 30000));
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(list).startsWith("一组\n(1/2)\n空闲"), 10000));
    }

    @Test
    public void temporaryGroupRefusedWithoutMembersOrWhenTheyAreOffline() throws Exception {
        MainActivity main = start();
        login(main, "1001");
        menu(main, "查看成员");
        Intent intent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        GroupPersonActivity members = Robolectric.buildActivity(GroupPersonActivity.class, intent).setup().get();
        menu(members, "呼叫");
        assertEquals("请勾选需要加入群组的人员！", ShadowToast.getTextOfLatestToast());
        ListView people = members.findViewById(R.id.listViewgroupperson_list);
        people.performItemClick(people.getChildAt(0), 0, 0);
        menu(members, "呼叫");
        assertEquals("创建群组失败，对方不在线！", resultMessage());
        assertTrue(!members.isFinishing());
        assertEquals(1, server.getUser("1001").getCurrentGroup());
    }

    /** The gallery of the device: the media provider answering a picked item's file path. */
    public static class Gallery extends android.content.ContentProvider {
        static final java.util.List<String> FILES = new java.util.ArrayList<>();

        @Override
        public android.database.Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
            c.addRow(new Object[]{FILES.get(Integer.parseInt(uri.getLastPathSegment()))});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The camera app answers 拍照 with the picture it wrote to the requested file. */
    private static File takePhoto(UploadPicActivity pic) throws Exception {
        menu(pic, "拍照");
        Intent camera = Shadows.shadowOf(pic).getNextStartedActivityForResult().intent;
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, 1), "jpg", shot);
        Shadows.shadowOf(pic).receiveResult(camera, Activity.RESULT_OK, new Intent());
        return shot;
    }

    private static Intent pick(android.app.Activity activity, File file) {
        Gallery.FILES.add(file.getPath());
        Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/" + (Gallery.FILES.size() - 1))));
        return request;
    }

    @Test
    public void photoAndVideoChosenFromTheGalleryUpload() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.FILES.clear();
        MainActivity main = start();
        login(main, "1001");
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photo = new File(dir, "chosen.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, 1), "jpg", photo);
        android.media.ExifInterface exif = new android.media.ExifInterface(photo.getPath());
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE, "22/1,33/1,0/1");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE, "113/1,15/1,36/1");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        UploadPicActivity pic = Robolectric.buildActivity(UploadPicActivity.class).setup().get();
        menu(pic, "选择照片");
        pick(pic, photo);
        int before = server.getUploads().size();
        menu(pic, "上传");
        assertEquals("图片上传成功！", resultMessage());
        Map<?, ?> info = (Map<?, ?>) server.getUploads().get(before).get("Info");
        assertEquals("-22.55", info.get("Lat"));
        assertEquals("113.26", info.get("Lng"));
        File video = new File(dir, "chosen.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[5000]);
        UploadVideoActivity upload = Robolectric.buildActivity(UploadVideoActivity.class).setup().get();
        menu(upload, "选择录像");
        pick(upload, video);
        menu(upload, "上传");
        assertEquals("录像上传成功！", resultMessage());
        assertEquals("1001/chosen.mp4", server.getUploads().get(before + 1).get("Path"));
        assertEquals(3, server.getUploads().get(before + 1).get("Cmd"));
    }

    @Test
    public void savedAccountLogsInOnceThePttServiceIsBound() throws Exception {
        AppConfig.saveCredentials("1002", "123456");
        MainActivity main = start();
        assertTrue(AppRun.waitUntil(() -> main.findViewById(R.id.listview_grouplist) != null, 20000));
        assertTrue(AppRun.waitUntil(() -> server.getUser("1002").getCurrentGroup() == 1 && server.getUser("1002").isOnline(), 10000));
        assertEquals("1002", SessionState.getInstance().getUserInfo().getUserAccount());
    }
}
