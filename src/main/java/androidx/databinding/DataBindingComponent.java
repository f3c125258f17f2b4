package androidx.databinding;

/**
 * The component interface the data-binding compiler generates for a module. This module declares
 * no binding adapters, so it has no methods.
 */
public interface DataBindingComponent {
}
