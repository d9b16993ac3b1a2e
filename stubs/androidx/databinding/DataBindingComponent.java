// Stand-in for the interface that the data-binding compiler generates in an app build; this app
// declares no binding adapters, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
