// Stand-in for the host SDK core's callback type.
package games.my.mrgs.utils.optional;

public interface Consumer<T> {
    void accept(T value);
}
