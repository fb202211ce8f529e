package games.my.mrgs.support;

import static games.my.mrgs.support.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.R;
import games.my.mrgs.support.internal.ui.support.MyGamesSupportActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** show(): the support widget screen. */
@RunWith(RobolectricTestRunner.class)
public class SupportScreenTest {
    private final MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
    private final List<MRGSError> closed = new ArrayList<>();
    private TestHost host;
    private Activity activity;
    private MyGamesSupportActivity screen;

    @Before
    public void setUp() throws Exception {
        host = new TestHost("u1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private WebView open(MRGSMyGamesSupportWidgetConfig config) {
        support.show(activity, config, closed::add);
        screen = Robolectric.buildActivity(MyGamesSupportActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        return (WebView) shadowOf(screen).getContentView();
    }

    @Test
    public void widgetOpensOnTheNotifiedPageAndBackClosesIt() throws Exception {
        MRGSMap click = new MRGSMap();
        click.put("ref", "support");
        click.put("url", "/#/tickets/5");
        host.service.onNotificationClicked(click);
        MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
        support.setSupportNotificationListener(config::setPage);
        config.setLocalization("de");

        WebView webView = open(config);
        assertEquals(host.server.getUrl() + "?client_id=app-1&user_id=u1&lang=de#/tickets/5", shadowOf(webView).getLastLoadedUrl());
        int polls = host.server.hits("/support/unread");
        screen.onBackPressed();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Collections.singletonList(null), closed);
        waitFor(() -> host.server.hits("/support/unread") == polls + 1);
    }

    @Test
    public void loadErrorClosesWithItAndTheDialogShowsWhenAsked() {
        MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
        WebView webView = open(config);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "");
        assertEquals(-2, closed.get(0).getCode());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ShadowAlertDialog.reset();
        config.setShowErrorDialog(false);
        webView = open(config);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "");
        assertEquals(2, closed.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineAnswers1022WithTheDialogAndOpensNothing() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        support.show(activity, closed::add);
        assertEquals(1022, closed.get(0).getCode());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mrgs_support_error_dialog_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.mrgs_support_error_dialog_message), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.mrgs_support_error_dialog_button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
