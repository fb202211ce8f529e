// Stand-in for the host SDK core's two-value callback type.
package games.my.mrgs.utils.optional;

public interface BiConsumer<T, U> {
    void accept(T first, U second);
}
