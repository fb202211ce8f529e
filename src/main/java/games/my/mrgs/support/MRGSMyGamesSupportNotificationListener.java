package games.my.mrgs.support;

/**
 * Hears of a clicked support notification; the app then shows the support screen on that page.
 */
public interface MRGSMyGamesSupportNotificationListener {
    void onReceiveShowIntentForPage(MRGSMyGamesSupportWidgetPage page);
}
