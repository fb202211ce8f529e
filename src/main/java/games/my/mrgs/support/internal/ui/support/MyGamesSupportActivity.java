package games.my.mrgs.support.internal.ui.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.MyGamesSupportWrapper;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The support widget in a WebView. Back closes it with no error, a page load error closes it with
 * that error; the proxy hears of it once.
 */
public final class MyGamesSupportActivity extends Activity {

    private static final String EXTRA_URL = "games.my.mrgs.support.URL";

    /**
     * Handed from show() to the activity that it starts.
     */
    private static UiCallbackProxy pendingProxy;

    private UiCallbackProxy proxy;

    public static void show(Activity activity, MRGSMyGamesSupportWidgetConfig config, UiCallbackProxy proxy) {
        MyGamesSupportWrapper support = (MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance();
        String userId = support.getCustomUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            userId = MRGSUsers.getInstance().getCurrentUserId();
        }
        String url = support.getSupportHost().getWidgetUrl(config.getPage().getPath(),
                MRGSApplication.getInstance().getAppId(), userId, config.getLocalization());

        pendingProxy = proxy;
        activity.startActivity(new Intent(activity, MyGamesSupportActivity.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        proxy = pendingProxy;
        pendingProxy = null;

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                close(new MRGSError(errorCode, description));
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        close(null);
    }

    private void close(MRGSError error) {
        finish();
        UiCallbackProxy closedProxy = proxy;
        proxy = null;
        if (closedProxy != null) {
            closedProxy.onClosed(error);
        }
    }
}
