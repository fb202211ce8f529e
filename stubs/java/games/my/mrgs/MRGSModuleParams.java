// Stand-in for the host SDK core's base type of a module's params.
package games.my.mrgs;

public interface MRGSModuleParams {
}
