package androidx.databinding;

/**
 * Stand-in for the interface the binding compiler generates: it would list the binding adapters
 * that need an instance. This app declares none, so it is empty.
 */
public interface DataBindingComponent {
}
