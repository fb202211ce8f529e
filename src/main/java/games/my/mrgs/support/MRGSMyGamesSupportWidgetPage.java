package games.my.mrgs.support;

/**
 * A page of the support widget, by its path, for example "/tickets/5".
 */
public final class MRGSMyGamesSupportWidgetPage {

    private final String path;

    private MRGSMyGamesSupportWidgetPage(String path) {
        this.path = path;
    }

    public static MRGSMyGamesSupportWidgetPage makeCustomPath(String path) {
        return new MRGSMyGamesSupportWidgetPage(path);
    }

    public String getPath() {
        return path;
    }
}
