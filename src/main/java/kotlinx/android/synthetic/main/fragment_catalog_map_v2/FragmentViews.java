// Stands in for the lookup behind the synthetic view accessors that Kotlin no longer generates:
// like them it gives a platform type, null once the fragment's view is gone.
package kotlinx.android.synthetic.main.fragment_catalog_map_v2;

import android.view.View;
import androidx.fragment.app.Fragment;

final class FragmentViews {

    private FragmentViews() {
    }

    static <T extends View> T find(Fragment fragment, int id) {
        View view = fragment.getView();
        return view == null ? null : view.<T>findViewById(id);
    }
}
