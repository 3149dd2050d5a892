package evrelin.talkback;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.main.service.PTTService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import pttserver.PttServer;

/** Runs the app as a phone would, against the replacement server on loopback: shared by the tests and the start. */
public final class AppRun {
    private static PttServer server;

    private AppRun() {
    }

    /**
     * The replacement server of this JVM, started once on free loopback ports, the app pointed at it, and the
     * app's PTTService hosted for binding as Android would create it.
     */
    public static synchronized PttServer server() throws Exception {
        if (server == null) {
            server = new PttServer("stubs/server/pttserver-data.txt");
            server.setHeartbeatPeriod(1000);
            server.start();
        }
        pointAt(server.getTcpPort(), server.getHttpPort());
        hostServices();
        return server;
    }

    /** Hosts the app's PTTService for binding, as Android creates a bound service. */
    public static void hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PTTService.class);
        IBinder binder = Robolectric.buildService(PTTService.class, intent).create().get().onBind(intent);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PTTService.class), binder);
    }

    /** Stops the server, runs what is to happen while it is away, and starts it again on the same ports. */
    public static synchronized PttServer restartServer(java.util.concurrent.Callable<?> whileAway) throws Exception {
        server.stop();
        whileAway.call();
        server = new PttServer("stubs/server/pttserver-data.txt", server.getTcpPort(), server.getHttpPort(),
                server.getUdpPort(), server.getUploadPort());
        server.setHeartbeatPeriod(1000);
        server.start();
        return server;
    }

    /** The settings that point the app at a server: its address and TCP port, and the web-service port. */
    public static void pointAt(int tcpPort, int httpPort) {
        AppConfig.init(RuntimeEnvironment.getApplication());
        AppConfig.setPttServerIp("127.0.0.1");
        AppConfig.setPttServerPort(tcpPort);
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("webserviceport", httpPort);
        SessionState.getInstance().setConfigMap(settings);
    }

    /** Logs in from the start as a user does (LoginActivity, 登录) and brings up the main screen it opens. */
    public static com.evrelin.main.activity.MainActivity loginToMain(String account, String password) throws Exception {
        com.evrelin.main.activity.LoginActivity login =
                Robolectric.buildActivity(com.evrelin.main.activity.LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.editTextusername)).setText(account);
        ((android.widget.EditText) login.findViewById(R.id.editTextpassword)).setText(password);
        login.findViewById(R.id.btnlogin).performClick();
        if (!waitUntil(login::isFinishing, 20000)) {
            throw new AssertionError("login failed: " + account);
        }
        com.evrelin.main.activity.MainActivity main = next(login, com.evrelin.main.activity.MainActivity.class);
        TextView group = main.findViewById(R.id.textViewcurrgroup);
        waitUntil(() -> group.getText().toString().contains("/"), 20000);
        return main;
    }

    /** Ends the session as the tests' tear-down: no relogin, link closed, no saved credentials. */
    public static void logout() {
        try {
            // Lets the screens' background work in flight end in this test, not in the next one.
            waitUntil(() -> false, 1500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        SessionState.getInstance().setRunning(false);
        com.evrelin.core.PTTRunTime.getInstance().disconnectTCP();
        AppConfig.saveCredentials("", "");
    }

    /** Runs the main looper and waits until the condition holds. */
    public static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Starts the app's launcher entry whose activity is in the given package, found in the manifest as a phone's launcher does. */
    public static Activity launch(String packageName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.startsWith(packageName + ".")) {
                Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
                return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                        .setup().get();
            }
        }
        throw new AssertionError("no launcher entry in " + packageName);
    }

    /** Starts the activity that the given one asked to start, and brings it up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the visible text views, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Gives the device a fix from its GPS provider (WGS-84). */
    public static void fix(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(lm).simulateLocation(l);
    }

    /** Plugs a USB camera into the phone: its UsbManager lists it, with permission, and the attach broadcast goes out. */
    public static void attachUsbCamera() {
        android.hardware.usb.UsbDevice camera = org.robolectric.shadow.api.Shadow.newInstanceOf(android.hardware.usb.UsbDevice.class);
        org.robolectric.util.ReflectionHelpers.setField(camera, "mName", "/dev/bus/usb/001/002");
        org.robolectric.util.ReflectionHelpers.setField(camera, "mConfigurations", new android.hardware.usb.UsbConfiguration[0]);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
