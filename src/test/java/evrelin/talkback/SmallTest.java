package evrelin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.pttsmall.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import pttserver.PttServer;

/** The small variant (com.evrelin.pttsmall), its screens started by their intents as the host would. */
@RunWith(RobolectricTestRunner.class)
public class SmallTest {
    private PttServer server;
    private PeerClient peer;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SessionState.getInstance().setRunning(false);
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

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ListView login(MainActivity main, String account) throws Exception {
        ((EditText) main.findViewById(R.id.editTextusername)).setText(account);
        ((EditText) main.findViewById(R.id.editTextpassword)).setText("123456");
        main.findViewById(R.id.btnlogin).performClick();
        assertTrue(AppRun.waitUntil(() -> main.findViewById(R.id.listview_grouplist) != null, 20000));
        ListView list = main.findViewById(R.id.listview_grouplist);
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(list).contains("/"), 20000));
        return list;
    }

    @Test
    public void serverMenuThenLoginShowsGroupsWithStatusAndCounts() throws Exception {
        peer = new PeerClient(server.getTcpPort(), "1002", "123456");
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
    }

    @Test
    public void pttKeysTalkInTheCurrentGroup() throws Exception {
        peer = new PeerClient(server.getTcpPort(), "1002", "123456");
        MainActivity main = start();
        ListView list = login(main, "1001");
        main.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(list).contains("【我】正在讲话"), 10000));
        assertEquals("1001", server.getFloorHolder(1).account);
        main.sendBroadcast(new Intent("android.intent.action.PTT.up"));
        assertTrue(AppRun.waitUntil(() -> server.getFloorHolder(1) == null, 10000));
        assertTrue(AppRun.texts(list).contains("话权空闲"));
    }
}
