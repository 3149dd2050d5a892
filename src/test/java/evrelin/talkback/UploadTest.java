package evrelin.talkback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static evrelin.talkback.AppRun.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.evrelin.core.SessionState;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.media.MediaDBManager;
import com.evrelin.media.MediaService;
import com.evrelin.media.activity.*;
import com.evrelin.media.item.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import pttserver.PttServer;

/** Photo and video upload: capture, queue, upload socket, queue screen, viewers, USB camera. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private PttServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        SessionState.getInstance().setReady(false);
        AppRun.logout();
    }

    private static View mainButton(MainActivity main, String title) {
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.mainbtnviewpager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            ShadowLooper.idleMainLooper();
            View found = find(pager, title);
            if (found != null) return ((View) found.getParent()).findViewById(R.id.imageButtonaction);
        }
        throw new AssertionError("no main button " + title);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The phone's media store: a scanned file gets a content URI, a pick answers the file picked. */
    public static class MediaStoreStandIn extends ContentProvider {
        static String picked, scanned;
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (picked != null) c.addRow(java.util.Arrays.stream(projection).map(p -> p.equals("_data") ? picked : (Object) 1).toArray());
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    /** A real JPEG photo, as a camera would write it. */
    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) for (int y = 0; y < 240; y++) img.setRGB(x, y, x * 800 + y);
        javax.imageio.ImageIO.write(img, "jpg", file);
        return file;
    }

    /** The server's uploads whose stored path holds this name. */
    private List<Map<String, Object>> uploadsOf(String name) {
        return server.getUploads().stream().filter(u -> String.valueOf(u.get("Path")).contains(name)).toList();
    }

    /** Changes a setting the server sent at login. */
    @SuppressWarnings("unchecked")
    private static void setting(String key, Object value) {
        ((Map<String, Object>) ReflectionHelpers.getField(SessionState.getInstance(), "configMap")).put(key, value);
    }

    private static PhotoUpLoadActivity photoScreen(MainActivity main) {
        mainButton(main, "图片回传").performClick();
        return next(main, PhotoUpLoadActivity.class);
    }

    /** The camera app answers the capture intent with the file it wrote. */
    private static File takePhoto(PhotoUpLoadActivity photo) throws Exception {
        photo.findViewById(R.id.buttontakephont).performClick();
        var camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = jpeg(new File(MediaStoreStandIn.scanned));
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        return shot;
    }

    /** Picture type, text remark, 上传. */
    private static void upload(PhotoUpLoadActivity photo, String remark) {
        ((Spinner) photo.findViewById(R.id.spinner_pictypes)).setSelection(2);
        ((EditText) photo.findViewById(R.id.editTextphontcontent)).setText(remark);
        photo.findViewById(R.id.imageButtondoupload).performClick();
    }

    /** The waiting items the tile's badge shows (items of earlier tests may wait too). */
    private static int badge(MainActivity main, String title) {
        TextView b = ((View) mainButton(main, title).getParent()).findViewById(R.id.textViewflag);
        return b.getVisibility() == View.VISIBLE ? Integer.parseInt(b.getText().toString()) : 0;
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** What the server stored of an upload: its file or its remark. */
    private byte[] held(Map<String, Object> up, String key) throws Exception {
        return bytes(new File(server.getUploadDir(), (String) up.get(key)));
    }

    /** The first upload of this name, once the server has it. */
    private Map<String, Object> uploaded(String name) throws Exception {
        assertTrue(waitUntil(() -> !uploadsOf(name).isEmpty(), 20000));
        return uploadsOf(name).get(0);
    }

    private static MediaUploadService service() {
        return MediaUploadService.getInstance();
    }

    private static File cache(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Test
    public void photoWithTypeAndRemarksIsUploaded() throws Exception {
        MainActivity main = loginToMain("1001", "123456");
        int waiting = badge(main, "图片回传");
        var photo = photoScreen(main);
        photo.findViewById(R.id.imageButtondoupload).performClick();
        assertEquals("请先拍摄或选择照片！", ShadowToast.getTextOfLatestToast());
        File shot = takePhoto(photo);
        photo.findViewById(R.id.imageButtondoupload).performClick();
        assertEquals("请选择图片类型！", ShadowToast.getTextOfLatestToast());

        View speak = photo.findViewById(R.id.imageButtonphotoremarkspeek);
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        MediaRecorder recorder = ReflectionHelpers.getField(photo, "recorder");
        File voice = new File(shadowOf(recorder).getOutputPath());
        Files.write(voice.toPath(), "#!AMR\nvoice".getBytes());
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        upload(photo, "现场备注");

        var up = uploaded(shot.getName());
        assertEquals(2, up.get("Cmd"));
        var info = (Map<?, ?>) up.get("Info");
        assertEquals("1001", info.get("UserName"));
        assertEquals("现场备注", info.get("Remark"));
        assertEquals(2, ((Number) info.get("PicType")).intValue());
        byte[] stored = held(up, "Path");
        assertTrue(stored.length > 1000 && stored[0] == (byte) 0xFF && stored[1] == (byte) 0xD8);
        assertArrayEquals(bytes(voice), held(up, "Thumb"));
        assertTrue(waitUntil(() -> "图片上传成功！".equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())), 5000));
        assertTrue(waitUntil(() -> badge(main, "图片回传") == waiting, 5000));
    }

    /** Holds 按下讲话留言 for a remark; the recorder's file gets the given bytes. */
    private static File remark(PhotoUpLoadActivity photo, String content) throws Exception {
        View speak = photo.findViewById(R.id.imageButtonphotoremarkspeek);
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        MediaRecorder recorder = ReflectionHelpers.getField(photo, "recorder");
        File voice = new File(shadowOf(recorder).getOutputPath());
        Files.write(voice.toPath(), content.getBytes());
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return voice;
    }

    @Test
    public void remarkPlaysAfterAnEarlierRemarkFailedToPlay() throws Exception {
        MainActivity main = loginToMain("1001", "123456");
        var photo = photoScreen(main);
        View play = photo.findViewById(R.id.imageButtonphotoremarkplay);
        remark(photo, "broken");
        play.performClick();
        android.media.MediaPlayer player = ReflectionHelpers.getField(photo, "mediaPlayer");
        assertFalse(player.isPlaying());

        File voice = remark(photo, "#!AMR\nvoice");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        play.performClick();
        assertNotEquals("正在播放中！", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isPlaying());
    }

    /** Records a second: the engine writes the file. */
    private static File record(VedioUploadActivity video) throws Exception {
        Button capture = video.findViewById(R.id.buttonvideocapture);
        capture.performClick();
        assertEquals("停止", capture.getText().toString());
        TextView time = video.findViewById(R.id.textViewvideocapturetime);
        assertTrue(waitUntil(() -> "00:01".contentEquals(time.getText()), 3000));
        File path = new File(MediaService.getInstance().getRecordedFiles().get(0));
        capture.performClick();
        assertEquals("开始 00:00", capture.getText() + " " + time.getText());
        assertTrue(path.length() > 0);
        return path;
    }

    @Test
    public void recordedVideoIsUploadedAskingOrAsSetOrReturnedToTheCaller() throws Exception {
        MainActivity main = loginToMain("1001", "123456");
        mainButton(main, "录像回传").performClick();
        int waiting = badge(main, "录像回传");
        var video = next(main, VedioUploadActivity.class);
        File path = record(video);

        var ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要上传本次录像文件？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        var up = uploaded(path.getName());
        assertEquals(0x14, up.get("Cmd"));
        assertArrayEquals(bytes(path), held(up, "Path"));
        assertTrue(waitUntil(() -> badge(main, "录像回传") == waiting, 5000));

        setting("VideoUploadNeedAsk", "0");
        uploaded(record(video).getName());

        var forCaller = screen(VedioUploadActivity.class, new Intent().putExtra("WorkType", 1));
        File returned = record(forCaller);
        int queued = service().getAllTasks().size();
        forCaller.findViewById(R.id.imageButtonvideocaptureupload).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(forCaller).getResultCode());
        assertEquals(returned.getPath(), shadowOf(forCaller).getResultIntent().getStringExtra("videofilename"));
        assertEquals(queued, service().getAllTasks().size());

        // Recorded, then a video picked instead: the pick is handed back, and nothing is queued.
        var picking = screen(VedioUploadActivity.class, new Intent().putExtra("WorkType", 1));
        record(picking);
        picking.findViewById(R.id.imageButtonchoosevideo).performClick();
        MediaStoreStandIn.picked = clip("picked.mp4", 4096).getPath();
        shadowOf(picking).receiveResult(shadowOf(picking).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        picking.findViewById(R.id.imageButtonvideocaptureupload).performClick();
        assertEquals(MediaStoreStandIn.picked, shadowOf(picking).getResultIntent().getStringExtra("videofilename"));
        assertEquals(queued, service().getAllTasks().size());
    }

    private static MediaItem queued(File file) throws Exception {
        assertTrue(waitUntil(() -> stored(file, service().getAllTasks()) != null, 10000));
        return stored(file, service().getAllTasks());
    }

    private static MediaItem stored(Object file, List<MediaItem> items) {
        return items.stream().filter(i -> file.toString().equals(i.getFilePath())).findFirst().orElse(null);
    }

    private static MediaUploadingActivity queueScreen(Activity from, int historyButton) {
        from.findViewById(historyButton).performClick();
        return next(from, MediaUploadingActivity.class);
    }

    /** Long-clicks the row, chooses the item; returns the menu's titles. */
    private static String menu(ListView list, String choice) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        String titles = "";
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem m = popup.getMenu().getItem(i);
            titles += " " + m.getTitle();
            if (choice.contentEquals(m.getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(m);
        }
        ShadowLooper.idleMainLooper();
        return titles.trim();
    }

    @Test
    public void failedUploadWaitsForTheLoopThenSucceedsAndIsDeleted() throws Exception {
        MainActivity main = loginToMain("1001", "123456");
        int waiting = badge(main, "图片回传");
        var photo = photoScreen(main);
        setting("fileuploadserverip", "127.0.0.2");
        File shot = takePhoto(photo);
        upload(photo, "");
        MediaItem item = queued(shot);
        assertTrue(waitUntil(() -> item.getUploadStatus() == 3, 10000));
        assertTrue(waitUntil(() -> badge(main, "图片回传") == waiting + 1, 3000));

        var queue = queueScreen(photo, R.id.imageButtonuploadhistory);
        ListView list = queue.findViewById(R.id.listview_mediauploading);
        assertTrue(waitUntil(() -> texts(list).contains("等待重试[2]\n连接服务器失败,请重试！"), 3000));
        Thread.sleep(3000);
        assertEquals(1, item.getUploadCount());
        assertTrue(uploadsOf(shot.getName()).isEmpty());

        setting("fileuploadserverip", "127.0.0.1");
        assertTrue(waitUntil(() -> item.getUploadStatus() == 2, 15000));
        assertEquals(2, item.getUploadCount());
        assertEquals(1, uploadsOf(shot.getName()).size());
        assertTrue(waitUntil(() -> texts(list).contains("上传成功[第2次]\n100%"), 3000));
        assertTrue(waitUntil(() -> badge(main, "图片回传") == waiting, 3000));

        assertEquals("删除", menu(list, "删除"));
        assertEquals(4, item.getUploadStatus());
        assertEquals(null, stored(shot, service().getAllTasks()));
        assertEquals(null, stored(shot, MediaDBManager.getUploadMediaInfo()));
    }

    @Test
    public void pickedPhotoGoneIsStoppedThenViewedAndRetriedFromTheQueue() throws Exception {
        MainActivity main = loginToMain("1001", "123456");
        var photo = photoScreen(main);
        File picked = jpeg(cache("gallery/picked.jpg"));
        MediaStoreStandIn.picked = picked.getPath();
        photo.findViewById(R.id.buttongetpictures).performClick();
        var pick = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(picked.delete());
        upload(photo, "已删除的照片");
        MediaItem item = queued(picked);
        assertTrue(waitUntil(() -> item.getUploadStatus() == 5, 10000));

        var queue = queueScreen(photo, R.id.imageButtonuploadhistory);
        ListView list = queue.findViewById(R.id.listview_mediauploading);
        assertTrue(waitUntil(() -> texts(list).contains("上传失败！\n图片不存在"), 3000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("该图片已经被删除！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        jpeg(picked);
        list.performItemClick(list.getChildAt(0), 0, 0);
        var view = shadowOf(queue).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(picked.getPath(), view.getData().getPath());
        assertEquals("删除 重新上传", menu(list, "重新上传"));
        assertTrue(waitUntil(() -> item.getUploadStatus() == 2, 10000));
        assertEquals("已删除的照片", ((Map<?, ?>) uploadsOf("picked").get(0).get("Info")).get("Remark"));
        assertEquals(2, stored(picked, MediaDBManager.getUploadMediaInfo()).getUploadStatus());
    }

    @Test
    public void viewersShowImageAndPlayVideoByPath() throws Exception {
        File pic = jpeg(cache("view/p.jpg"));
        var image = screen(ViewImageActivity.class, new Intent().putExtra("imageurl", pic.getPath()));
        var shown = (BitmapDrawable) ((ImageView) image.findViewById(R.id.imageView_virwimage_pic)).getDrawable();
        assertEquals(320, shown.getBitmap().getWidth());

        File clip = cache("view/c.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24});
        var player = screen(ViewVideoActivity.class,
                new Intent().putExtra("videourl", clip.getPath()).putExtra("finishafterplayend", true));
        var video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(clip.getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void usbCameraPhotoIsTakenByTheEngineAndUploaded() throws Exception {
        attachUsbCamera();
        var photo = photoScreen(loginToMain("1001", "123456"));
        photo.findViewById(R.id.buttontakephont).performClick();
        var take = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(photo, TakePhotoUsbCameraActivity.class), take.getComponent());
        var usb = Robolectric.buildActivity(TakePhotoUsbCameraActivity.class, take).setup().get();
        find(usb.getWindow().getDecorView(), "拍照").performClick();
        var result = shadowOf(usb).getResultIntent();
        File snap = new File(result.getStringExtra("PhotoUri"));
        shadowOf(photo).receiveResult(take, shadowOf(usb).getResultCode(), result);
        upload(photo, "USB");
        byte[] stored = held(uploaded(snap.getName()), "Path");
        assertTrue(stored[0] == (byte) 0xFF && stored[1] == (byte) 0xD8);
    }

    /** A stored queue row: state and attempts so far. */
    private static MediaItem row(MediaItem item, String name, int state, int attempts) throws Exception {
        item.setFilePath((name.endsWith(".jpg") ? jpeg(cache("clips/" + name)) : clip(name, 35000)).getPath());
        item.setUploadTime("2026-12-17 08:00:00");
        item.setUploadStatus(state);
        item.setUploadCount(attempts);
        if (item instanceof PictureItem) MediaDBManager.insertUploadPhotoInfo((PictureItem) item);
        else MediaDBManager.insertUploadVideoInfo((VideoItem) item);
        return item;
    }

    /** A screen started by its intent. */
    private static <T extends Activity> T screen(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static File clip(String name, int size) throws Exception {
        byte[] b = new byte[size];
        new java.util.Random(size).nextBytes(b);
        File f = cache("clips/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return f;
    }

    @Test
    public void waitPerSendResumeAndWifiOnlyAgainstTheServer() throws Exception {
        loginToMain("1001", "123456");
        setting("UploadFileWaitConfigPerSend", "1");
        File voice = clip("wait.amr", 12000);
        PictureItem photo = new PictureItem();
        photo.setAudioFilePath(voice.getPath());
        service().addUploadTask(row(photo, "wait.jpg", 0, 0));
        MediaItem film = row(new VideoItem(), "wait.mp4", 0, 0);
        service().addUploadTask(film);
        assertTrue(waitUntil(() -> photo.getUploadStatus() == 2 && !uploadsOf("wait.mp4").isEmpty(), 20000));
        var up = uploadsOf("wait.jpg").get(0);
        assertEquals(0x0C, up.get("Cmd"));
        assertArrayEquals(bytes(voice), held(up, "Thumb"));
        assertEquals(0x0D, uploadsOf("wait.mp4").get(0).get("Cmd"));
        assertArrayEquals(bytes(new File(film.getFilePath())), held(uploadsOf("wait.mp4").get(0), "Path"));

        setting("UploadFileWaitConfigPerSend", "0");
        MediaItem video = row(new VideoItem(), "resume.mp4", 0, 0);
        byte[] whole = bytes(new File(video.getFilePath()));
        File held = new File(server.getUploadDir(), "1001/" + video.getItemId() + "_resume.mp4");
        Files.write(held.toPath(), java.util.Arrays.copyOf(whole, 24000));
        List<Long> progress = new java.util.concurrent.CopyOnWriteArrayList<>();
        service().addOnUploadMediaInfoProgressListener((item, done, total) -> progress.add(done));
        service().addUploadTask(video);
        assertTrue(waitUntil(() -> video.getUploadStatus() == 2, 20000));
        assertArrayEquals(whole, bytes(held));
        assertEquals(24000L, (long) progress.get(0));

        setting("WaitWifiForUpload", "1");
        MediaItem later = row(new VideoItem(), "wifi.mp4", 0, 0);
        service().addUploadTask(later);
        assertTrue(waitUntil(() -> "等待Wifi链接".equals(later.getFailReason()), 5000));
        assertEquals(0, later.getUploadCount());
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(waitUntil(() -> later.getUploadStatus() == 2, 15000));
        assertEquals(1, later.getUploadCount());
    }

    @Test
    public void queueRestoredAtLoginRetriesByTheRules() throws Exception {
        loginToMain("1001", "123456");
        MediaItem ninth = row(new PictureItem(), "ninth.jpg", 3, 9);
        MediaItem tenth = row(new PictureItem(), "tenth.jpg", 3, 10);
        MediaItem cut = row(new PictureItem(), "cut.jpg", 1, 1);
        row(new PictureItem(), "done.jpg", 2, 1);
        MediaItem film = row(new VideoItem(), "failed.mp4", 3, 25);
        AppRun.logout();

        loginToMain("1001", "123456");
        assertTrue(waitUntil(() -> uploadsOf("failed.mp4").size() == 1 && uploadsOf("ninth").size() == 1
                && uploadsOf("cut").size() == 1, 20000));
        var rows = MediaDBManager.getUploadMediaInfo();
        assertEquals(10, stored(ninth.getFilePath(), rows).getUploadCount());
        assertEquals(2, stored(cut.getFilePath(), rows).getUploadStatus());
        assertEquals(26, stored(film.getFilePath(), rows).getUploadCount());
        assertTrue(uploadsOf("tenth").isEmpty() && uploadsOf("done").isEmpty());
        assertEquals(3, stored(tenth.getFilePath(), rows).getUploadStatus());
    }
}
