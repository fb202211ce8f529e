import static games.my.mrgs.support.TestHost.unread;
import static games.my.mrgs.support.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.dalravia.utils.adm.ADMPlugin;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.TestHost;
import games.my.mrgs.support.internal.ui.support.MyGamesSupportActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the hosts (Unity, the ADM service, the host SDK and Android, with a SupportServer
 * on 127.0.0.1) and runs each job once, printing what came back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }

    private static String unity() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void runEveryJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        support.checkTickets((count, error) -> print("tickets before the host starts the module", error));

        // Unity: its activity is the current one and the launcher.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity.getComponentName());
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity.getComponentName(), launcher);

        ADMPlugin.register("PushListener", true);
        shadowOf(Looper.getMainLooper()).idle();
        print("register", unity());
        app.getSharedPreferences("AN_PushNotificationBundle", Context.MODE_PRIVATE).edit()
                .putString("ANDROID_NATIVE_GCM_DATA", "{\"launched\":true}").commit();
        ADMPlugin.InitSettings("", "", "SOUND_SILENT", true, true, false, "#3366FF");
        print("settings, pending data", unity());

        // The ADM service delivers a message, with the checksum that it makes.
        Bundle message = new Bundle();
        message.putString("title", "Support");
        message.putString("alert", "An operator answered you");
        byte[] md5 = MessageDigest.getInstance("MD5").digest("alert:An operator answered you,title:Support".getBytes(StandardCharsets.UTF_8));
        message.putString("adm_message_md5", Base64.getEncoder().encodeToString(md5));
        print("checksum matches", ADMPlugin.verifyMD5Checksum(message));
        app.sendBroadcast(new Intent(ADMMessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName()).putExtras(message));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        print("notification", notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        android.graphics.Bitmap bitmap = ADMPlugin.getBitmapFromURL("http://127.0.0.1:" + images.getAddress().getPort() + "/big.png");
        print("bitmap", bitmap.getWidth() + "x" + bitmap.getHeight());
        images.stop(0);

        // The host SDK starts with user u1; an operator has answered u1 once.
        TestHost host = new TestHost(null);
        host.reply("u1");
        host.service.onUserChanged("u1");
        print("module", host.service.getModules().get(0).getName() + " " + host.service.getModules().get(0).getVersionString());
        waitFor(() -> unread() == 1);
        print("unread by REST", unread());
        int polls = host.server.hits("/support/unread");
        MRGSRemoteConfig.getInstance().update(new MRGSConfig(true, true));
        waitFor(() -> host.server.hits("/support/unread") == polls + 1);
        host.reply("u1");
        waitFor(() -> unread() == 2);
        print("unread by the live channel after a reply", unread());

        long[] ticketId = {0};
        support.requestAccountDeletion((ticket, error) -> ticketId[0] = ticket.getId());
        waitFor(() -> ticketId[0] != 0);
        print("deletion ticket", ticketId[0]);
        boolean[] cancelled = {false};
        support.cancelAccountDeletionRequest(ticketId[0], error -> {
            print("cancel error", error);
            cancelled[0] = true;
        });
        waitFor(() -> cancelled[0]);

        MRGSMap click = new MRGSMap();
        click.put("ref", "support");
        click.put("url", "/#/tickets/" + ticketId[0]);
        host.service.onNotificationClicked(click);
        MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
        support.setSupportNotificationListener(page -> {
            print("page from the notification", page.getPath());
            config.setPage(page);
        });
        support.setCustomUserId("player-42");
        print("custom user id", support.getCustomUserId());
        support.show(activity, config, error -> print("screen closed with", error));
        MyGamesSupportActivity screen = Robolectric.buildActivity(MyGamesSupportActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        print("widget page", shadowOf((WebView) shadowOf(screen).getContentView()).getLastLoadedUrl());
        screen.onBackPressed();

        host.service.onAppStart(activity);
        host.service.onUserChanged(null);
        support.setCustomUserId(null);
        waitFor(() -> host.server.openChannels() == 0);
        print("user gone, open channels", host.server.openChannels());
        host.stop();
    }
}
