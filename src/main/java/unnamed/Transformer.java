/*
 * A one-method contract that maps one object to another object.
 */
package unnamed;

public interface Transformer {
    Object transform(Object value);
}
