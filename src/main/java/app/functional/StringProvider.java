package app.functional;

/**
 * This is a functional interface whose
 * functional method is text()
 *
 */
public interface StringProvider {
    /**
     * Supplies a piece of text when asked. Callers decide when it is read.
     */
    String text();
}
