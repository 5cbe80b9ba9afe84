// Stands in for the synthetic view accessors that Kotlin (kotlin-android-extensions) no longer
// generates: the views of fragment_catalog_map_v2, looked up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_catalog_map_v2

import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.MapView
import ru.garnetix.R

val Fragment.vMap: MapView get() = requireView().findViewById(R.id.vMap)
val Fragment.etCatalogSearch: EditText get() = requireView().findViewById(R.id.etCatalogSearch)
val Fragment.btnMe: View get() = requireView().findViewById(R.id.btnMe)
