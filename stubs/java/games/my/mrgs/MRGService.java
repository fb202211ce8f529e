// Stand-in for the host SDK core's public service type.
package games.my.mrgs;

public interface MRGService {
}
