package evrelin.talkback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.evrelin.main.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * The start (run-app.sh): the host, Robolectric, starts the app from its manifest as a phone would, the Application
 * and then a launcher entry, against the replacement server on the app's default address: LoginActivity, or with
 * -Dapp.program=small the small variant's MainActivity. With -Dapp.user and -Dapp.password it logs in and shows the
 * main screen, or the small variant's group list; -Dapp.gps=latitude,longitude gives the device a GPS fix first.
 * Each screen's texts are printed and its window saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.hostServices();
        String gps = System.getProperty("app.gps", "");
        if (!gps.isEmpty()) { // the device's GPS fix, "latitude,longitude" (WGS-84)
            AppRun.fix(Double.parseDouble(gps.split(",")[0]), Double.parseDouble(gps.split(",")[1]));
        }
        boolean small = "small".equals(System.getProperty("app.program", ""));
        Activity login = AppRun.launch(small ? "com.evrelin.pttsmall" : "com.evrelin.main");
        String name = small ? "small-" : "";
        AppRun.waitUntil(() -> false, 1000);
        show(login, name + "login");
        String user = System.getProperty("app.user", "");
        if (user.isEmpty()) {
            return;
        }
        ((EditText) login.findViewById(R.id.editTextusername)).setText(user);
        ((EditText) login.findViewById(R.id.editTextpassword)).setText(System.getProperty("app.password", ""));
        login.findViewById(R.id.btnlogin).performClick();
        BooleanSupplier in = () -> small ? login.findViewById(R.id.listview_grouplist) != null : login.isFinishing();
        AppRun.waitUntil(() -> in.getAsBoolean() || refusal() != null, 30000);
        if (!in.getAsBoolean()) {
            show(login, name + "login-failed");
            return;
        }
        if (small) {
            AppRun.waitUntil(() -> AppRun.texts(login.findViewById(R.id.listview_grouplist)).contains("/"), 10000);
            show(login, "small-groups");
            return;
        }
        MainActivity main = AppRun.next(login, MainActivity.class);
        AppRun.waitUntil(() -> false, 5000);
        show(main, "main");
    }

    /** Prints the window's texts and those of a dialog open over it (a refusal), and saves the window as a PNG. */
    private static void show(Activity activity, String name) throws Exception {
        System.out.println("=== " + activity.getClass().getName() + " ===");
        System.out.print(AppRun.texts(activity.getWindow().getDecorView()));
        AlertDialog dialog = refusal();
        if (dialog != null) {
            System.out.println("--- dialog ---");
            System.out.print(AppRun.texts(dialog.getWindow().getDecorView()));
        }
        System.out.println("=== saved " + AppRun.screenshot(activity, name));
    }

    /** The dialog open over the screen that is no progress dialog: a refusal. */
    private static AlertDialog refusal() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }
}
