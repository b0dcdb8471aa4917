package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixdaro.anchor.AnchorInterface;
import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.account.MYAccountActivity;
import com.torsavo.pass.account.MYAccountInfo;
import com.torsavo.pass.common.MYDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import passserver.PassServer;

/**
 * An example game that hosts the SDK, with Robolectric as Android and the pass server stand-in as
 * the server. It prints every result that the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private int results;

    @Test
    public void playTheGame() throws Exception {
        PassServer server = new PassServer();
        server.pointSdkHere();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();

        AnchorInterface.setAnchorCallback("Game", "OnAnchor");
        AnchorInterface.initAnchor();
        AnchorInterface.showAnchor("{}");

        AccountManager sdk = AccountManager.getInstance();
        sdk.init(game.get(), "example-app");
        sdk.setLogoutCallback((type, msg) -> {
            System.out.println("logout: " + type + " " + msg);
            results++;
        });
        MYAccountInfo.MYLoginCallback login = (type, msg, info) -> {
            System.out.println("login: " + type + " " + msg + (info == null ? "" : " userID=" + info.userID + " username=" + info.username));
            results++;
        };

        sdk.login(login);
        ActivityController<MYAccountActivity> page = openPage();
        // the player logs in on the page, which hands its result to the SDK
        WebView web = (WebView) ((FrameLayout) page.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.loginLink("player1"));
        page.pause().stop().destroy();
        game.pause().resume();
        waitForResult(1);

        System.out.println("auto-login with the stored account:");
        sdk.loginWithAccounts(login);
        waitForResult(2);

        sdk.openUserCenter();
        page = openPage();
        web = (WebView) ((FrameLayout) page.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("user center: " + shadowOf(web).getLastLoadedUrl());
        // the player downloads a game from the user center; Android creates and starts the service that the SDK binds
        Application app = RuntimeEnvironment.getApplication();
        MYDownloadService service = Robolectric.setupService(MYDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MYDownloadService.class), service.onBind(null));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.downloadLink("Game2", "com.game2", 3000000));
        System.out.println("download: " + ShadowToast.getTextOfLatestToast());
        shadowOf(app).getNextStartedService();
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Intent installer = null;
        for (long end = System.currentTimeMillis() + 10000; installer == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            installer = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("page button: " + shadowOf(web).getLastEvaluatedJavascript() + "; installer: " + installer.getType()
                + " " + new File(installer.getData().getPath()).length() + " bytes");
        page.pause().stop().destroy();
        game.pause().resume();

        sdk.logout();
        server.stop();
    }

    /** Android starts the page that the SDK asked for. */
    private ActivityController<MYAccountActivity> openPage() {
        return Robolectric.buildActivity(MYAccountActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    private void waitForResult(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (results < count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no result from the SDK");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
