// Stand-in for the host SDK core's list of modules that it loads by class name.
package games.my.mrgs.internal;

public enum MRGSModules {
    MY_GAMES_SUPPORT("MyGamesSupport", "games.my.mrgs.support.internal.MRGSMyGamesSupportModule");

    public final String moduleName;
    public final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
