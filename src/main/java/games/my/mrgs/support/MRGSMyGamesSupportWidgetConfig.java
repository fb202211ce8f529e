package games.my.mrgs.support;

/**
 * How the support screen opens: its page, its language (a language tag, or null for the device's),
 * and whether an error is also shown in a dialog.
 */
public final class MRGSMyGamesSupportWidgetConfig {

    private boolean showErrorDialog = true;
    private String localization;
    private MRGSMyGamesSupportWidgetPage page = MRGSMyGamesSupportWidgetPage.makeCustomPath("/");

    public static MRGSMyGamesSupportWidgetConfig newInstance() {
        return new MRGSMyGamesSupportWidgetConfig();
    }

    public boolean isShowErrorDialog() {
        return showErrorDialog;
    }

    public void setShowErrorDialog(boolean showErrorDialog) {
        this.showErrorDialog = showErrorDialog;
    }

    public String getLocalization() {
        return localization;
    }

    public void setLocalization(String localization) {
        this.localization = localization;
    }

    public MRGSMyGamesSupportWidgetPage getPage() {
        return page;
    }

    public void setPage(MRGSMyGamesSupportWidgetPage page) {
        this.page = page;
    }
}
