package mc.gouv.spme.gvwa;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import backendstub.BackendStub;
import host.Launcher;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a freshly started backend stand-in. The app's managers
 * keep static state, as in one process: what a test leaves there is dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshApp() {
        BackendStub.stop();
        BackendStub.start();
        MainActivity.running = false;
        BackendConnectionManager.resetWebServicesSession();
        NotificationsManager.setNotifications(null);
        NotificationsManager.setNotificationBadge(0);
        NotificationsManager.getSelectedNotifications().clear();
        TeleservicesManager.menuTeleservice.clear();
    }

    /** MainActivity as StartupActivity hands it on, with the starting intent's extras. */
    static MainActivity startMain(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(300);
        return main;
    }

    static MainActivity startMain() throws Exception {
        return startMain(new Intent());
    }

    static void idle(long millis) throws InterruptedException {
        Launcher.idle(millis);
    }

    /** Runs the main looper until the condition holds, failing after 15 seconds. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            idle(50);
        }
    }

    /** Answers the latest dialog with its positive button. */
    static void confirm() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Opens the install screen, logs in with code and password and submits. */
    static InstallCardActivity login(String code, String password) throws Exception {
        return login(new Intent(), code, password);
    }

    static InstallCardActivity login(Intent intent, String code, String password) throws Exception {
        return loginScreen(intent, code, password).get();
    }

    /** The same, keeping the install screen's controller. */
    static ActivityController<InstallCardActivity> loginScreen(Intent intent, String code, String password) {
        ActivityController<InstallCardActivity> screen = Robolectric.buildActivity(InstallCardActivity.class, intent).setup();
        InstallCardActivity install = screen.get();
        ((android.widget.EditText) install.findViewById(R.id.code)).setText(code);
        ((android.widget.EditText) install.findViewById(R.id.password1)).setText(password);
        install.findViewById(R.id.login).performClick();
        return screen;
    }

    /** In the card choice dialog, checks every card offered, presses OK and confirms if asked. */
    static void chooseAllCards(InstallCardActivity install) throws Exception {
        waitUntil("the card choice", () -> install.getSupportFragmentManager().findFragmentByTag("cardChoice") != null);
        idle(100);
        DialogFragment choice = (DialogFragment) install.getSupportFragmentManager().findFragmentByTag("cardChoice");
        ListView list = choice.getDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        View ok = choice.getDialog().findViewById(R.id.ok);
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle(200);
        if (!install.isFinishing())
            confirm();
        waitUntil("the install screen to close", install::isFinishing);
    }

    /**
     * Installs every card of an account as a user does: the card list's add button opens the
     * install screen, and the card list shows again when it closes.
     */
    static MainActivity installAll(String code, String password) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        main.get().findViewById(R.id.add_card).performClick();
        Intent install = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        chooseAllCards(login(install, code, password));
        main.restart().start().resume();
        idle(300);
        return main.get();
    }
}
