package evrelin.talkback;

import android.app.Activity;
import android.widget.EditText;

import com.evrelin.main.activity.LoginActivity;
import com.evrelin.main.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (run-app.sh): the host, Robolectric, starts the app from its manifest as a phone would, the Application
 * and then the launcher LoginActivity, against the replacement server on the app's default address. With
 * -Dapp.user and -Dapp.password it logs in and shows the main screen. Each screen's texts are printed and its window
 * saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.hostServices();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppRun.waitUntil(() -> false, 1000);
        show(login, "login");
        String user = System.getProperty("app.user", "");
        if (user.isEmpty()) {
            return;
        }
        ((EditText) login.findViewById(R.id.editTextusername)).setText(user);
        ((EditText) login.findViewById(R.id.editTextpassword)).setText(System.getProperty("app.password", ""));
        login.findViewById(R.id.btnlogin).performClick();
        if (!AppRun.waitUntil(login::isFinishing, 30000)) {
            show(login, "login-failed");
            return;
        }
        MainActivity main = AppRun.next(login, MainActivity.class);
        AppRun.waitUntil(() -> false, 5000);
        show(main, "main");
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        System.out.print(AppRun.texts(activity.getWindow().getDecorView()));
        System.out.println("=== saved " + AppRun.screenshot(activity, name));
    }
}
