// Stands in for the synthetic view accessors that Kotlin (kotlin-android-extensions) no longer
// generates: the views of fragment_catalog_map_v2, looked up in the fragment's view. As there,
// the types are platform types: null once the view is gone.
package kotlinx.android.synthetic.main.fragment_catalog_map_v2

import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.MapView
import ru.garnetix.R

val Fragment.vMap get() = FragmentViews.find<MapView>(this, R.id.vMap)
val Fragment.etCatalogSearch get() = FragmentViews.find<EditText>(this, R.id.etCatalogSearch)
val Fragment.btnMe get() = FragmentViews.find<View>(this, R.id.btnMe)
