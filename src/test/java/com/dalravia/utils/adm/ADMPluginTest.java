package com.dalravia.utils.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The push plug-in's jobs through the ADM stand-in, the app's receiver and the real handlers. */
@RunWith(RobolectricTestRunner.class)
public class ADMPluginTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The launcher activity comes from Unity in a game: register one as the host would.
        ComponentName launcher = new ComponentName(app, "com.unity3d.player.UnityPlayerActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        app.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
    }

    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static Bundle extras(String... pairs) {
        Bundle extras = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            extras.putString(pairs[i], pairs[i + 1]);
        }
        return extras;
    }

    private void broadcast(String action, Bundle extras) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification latest() {
        return notifications().stream().max((a, b) -> Long.compare(a.when, b.when)).get();
    }

    private void inFront() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, "com.unity3d.player.UnityPlayerActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    @Test
    public void registerAnswersUnityWithTheRegistrationIdOrTheError() {
        ADMPlugin.register("PushListener", false);
        assertTrue(unity().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        String ok = "PushListener._ADMRegistrationCallback(OK:" + new ADM(app).getRegistrationId() + ")";
        assertEquals(List.of(ok), unity());

        ADMPlugin.register("PushListener", false);
        broadcast(ADMMessageReceiver.ACTION_REGISTRATION, extras(ADMMessageReceiver.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        UnityPlayer.currentActivity = null;
        ADMPlugin.register("PushListener", false);
        assertEquals(List.of(ok, ok, "PushListener._ADMRegistrationCallback(ERR:SERVICE_NOT_AVAILABLE)",
                "PushListener._ADMRegistrationCallback(ERR:ADM_NOT_AVAILABLE)"), unity());
    }

    @Test
    public void messageIsSavedAndShownUnlessTheAppIsInFront() {
        broadcast(ADMMessageReceiver.ACTION_RECEIVE, extras("title", "Hello", "alert", "An answer"));
        assertEquals(1, ShadowLog.getLogsForTag("ADMMessageHandlerNextGen").size());
        assertEquals("Hello", latest().extras.getString(Notification.EXTRA_TITLE));
        // No small icon is configured: the one shown must still be a drawable.
        assertNotNull(app.getDrawable(latest().getSmallIcon().getResId()));
        assertEquals("An answer", latest().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("property_message", "").contains("An answer"));

        app.getSharedPreferences("AN_PushNotificationBundle", Context.MODE_PRIVATE).edit().putBoolean("USE_PARSE", true).commit();
        broadcast(ADMMessageReceiver.ACTION_RECEIVE, extras("title", "t", "alert", "a",
                "data", "{\"data\":{\"title\":\"Parsed\",\"alert\":\"From JSON\"}}"));
        assertEquals("Parsed", latest().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From JSON", latest().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ADMPlugin.InitSettings("", "", "", false, false, false, "");
        inFront();
        broadcast(ADMMessageReceiver.ACTION_RECEIVE, extras("title", "Hidden", "alert", "in front"));
        assertEquals(2, notifications().size());
    }

    @Test
    public void settingsDecideTheForegroundAndPendingDataReachesUnityOnce() {
        app.getSharedPreferences("AN_PushNotificationBundle", Context.MODE_PRIVATE).edit()
                .putString("ANDROID_NATIVE_GCM_DATA", "{\"id\":7}").commit();
        ADMPlugin.InitSettings("", "", "no_such_sound", true, true, false, "#FF0000");
        ADMPlugin.InitSettings("", "", "no_such_sound", true, true, false, "#FF0000");
        assertEquals(List.of("GoogleCloudMessageService.GCMNotificationLaunchedCallback({\"id\":7})"), unity());

        inFront();
        broadcast(ADMMessageReceiver.ACTION_RECEIVE, extras("title", "Shown", "alert", "in front"));
        assertEquals("Shown", latest().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void md5ChecksumMatchesOnlyTheUnchangedExtras() throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest("a:1,b:2".getBytes(StandardCharsets.UTF_8));
        Bundle extras = extras("b", "2", "a", "1", "collapse_key", "k", "adm_message_md5", Base64.getEncoder().encodeToString(md5));
        assertTrue(ADMPlugin.verifyMD5Checksum(extras));
        extras.putString("b", "3");
        assertFalse(ADMPlugin.verifyMD5Checksum(extras));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapIsDownloadedAndTextIsNot() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png.toByteArray() : "not an image".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Bitmap bitmap = ADMPlugin.getBitmapFromURL(base + "/icon.png");
            assertEquals(3, bitmap.getWidth());
            assertEquals(2, bitmap.getHeight());
            assertNull(ADMPlugin.getBitmapFromURL(base + "/text"));
        } finally {
            server.stop(0);
        }
    }
}
