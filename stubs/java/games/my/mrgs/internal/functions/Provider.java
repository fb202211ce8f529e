// Stand-in for the host SDK core's value provider.
package games.my.mrgs.internal.functions;

public interface Provider<T> {
    T get();
}
