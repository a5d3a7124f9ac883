package unnamed;

/**
 * A zero-argument function that produces a value (Kotlin Function0).
 */
public interface ResultProducer {
    Object produce();
}
