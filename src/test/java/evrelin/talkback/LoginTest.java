package evrelin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.main.activity.LoginActivity;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.util.LoadingAnimDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pttserver.PttServer;

/** The start: the login screen, a login against the replacement server, and the main screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private PttServer server;

    @Before
    public void setUp() throws Exception {
        SessionState.getInstance().setRunning(false);
        server = AppRun.server();
        AppConfig.saveCredentials("", "");
    }

    @After
    public void tearDown() throws Exception {
        AppRun.logout();
    }

    private LoginActivity loginAs(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextusername)).setText(user);
        ((EditText) login.findViewById(R.id.editTextpassword)).setText(password);
        login.findViewById(R.id.btnlogin).performClick();
        return login;
    }

    @Test
    public void startShowsLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("登录", ((Button) login.findViewById(R.id.btnlogin)).getText().toString());
        assertTrue(login.findViewById(R.id.imageButtonipseting).isShown());
        assertTrue(((TextView) login.findViewById(R.id.textViewcurrverson)).getText().toString().contains(": V"));
    }

    @Test
    public void loginOpensMainScreenWithTalkStatusAndGroup() throws Exception {
        LoginActivity login = loginAs("1001", "123456");
        assertTrue(AppRun.waitUntil(() -> login.isFinishing(), 20000));
        MainActivity main = AppRun.next(login, MainActivity.class);
        TextView status = main.findViewById(R.id.textViewspeekstatus);
        TextView group = main.findViewById(R.id.textViewcurrgroup);
        assertTrue(AppRun.waitUntil(() -> group.getText().toString().contains("一组"), 20000));
        assertEquals("话权空闲", status.getText().toString());
        assertTrue(((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.mainbtnviewpager)).getAdapter().getCount() > 1);
        assertTrue(server.getUser("1001").isOnline());
    }

    @Test
    public void anAccountWithoutGroupsShowsNoGroupAndStopsLoading() throws Exception {
        LoginActivity login = loginAs("10000", "123456");
        assertTrue(AppRun.waitUntil(() -> login.isFinishing(), 20000));
        MainActivity main = AppRun.next(login, MainActivity.class);
        TextView group = main.findViewById(R.id.textViewcurrgroup);
        assertTrue(AppRun.waitUntil(() -> "当前没有群组".contentEquals(group.getText()), 20000));
        AppRun.waitUntil(() -> false, 2000);
        long loads = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoadingAnimDialog).count();
        AppRun.waitUntil(() -> false, 1000);
        assertEquals(loads, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoadingAnimDialog).count());
    }

    @Test
    public void wrongPasswordShowsTheRefusal() throws Exception {
        loginAs("1001", "wrong");
        assertTrue(AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(org.robolectric.Shadows.shadowOf(dialog).getMessage().toString().contains("密码错误"));
    }

    private String refusal(String user, String password) throws Exception {
        PTTRunTime.getInstance().disconnectTCP();
        ShadowAlertDialog.reset();
        loginAs(user, password);
        assertTrue(AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static int closedPort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void loginResultBranches() throws Exception {
        assertEquals("对讲平台未注册该用户，请联系管理员！", refusal("1999", "123456"));

        assertEquals("系统错误", refusal("1009", "123456"));
        assertTrue(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getBroadcastIntents().stream().anyMatch(i -> "cn.scqixiang.block.device".equals(i.getAction())));

        AppRun.pointAt(closedPort(), server.getHttpPort());
        assertEquals("登录失败！网络不通！", refusal("1001", "123456"));

        AppRun.pointAt(server.getTcpPort(), closedPort());
        assertTrue(refusal("1001", "123456").contains("获取系统参数失败"));
    }

    @Test
    public void mainScreenShowsServerLossAndLogsInAgain() throws Exception {
        MainActivity main = AppRun.loginToMain("1002", "123456");
        TextView status = main.findViewById(R.id.textViewspeekstatus);
        assertTrue(AppRun.waitUntil(() -> "话权空闲".contentEquals(status.getText()), 20000));

        boolean[] lossShown = new boolean[1];
        server = AppRun.restartServer(() -> lossShown[0] = AppRun.waitUntil(
                () -> "与服务器断开连接".contentEquals(status.getText()), 20000));
        assertTrue(lossShown[0]);
        assertTrue(AppRun.waitUntil(() -> "话权空闲".contentEquals(status.getText()), 30000));
        assertTrue(server.getUser("1002").isOnline());
    }

    @Test
    public void emptyUserNameIsRefusedAtOnce() {
        loginAs("", "123456");
        assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverAddressDialogSetsAddressAndPort() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.imageButtonipseting).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextserverip_seting)).setText("127.0.0.2:40001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("127.0.0.2", AppConfig.getPttServerIp());
        assertEquals(40001, AppConfig.getPttServerPort());
    }
}
