/**
 * A marker interface: it declares no methods of its own.
 */
public interface ActionHost {
}
