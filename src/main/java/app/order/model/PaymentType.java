/*
 * Keeps a mutable payment source that starts as None until setSource changes it.
 */
package app.order.model;

/**
 * The user's payment choice: where the money comes from. A new card makes it Card.
 */
public class PaymentType {
    public enum Source {None, Card}

    private Source source = Source.None;

    public Source getType() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }
}
