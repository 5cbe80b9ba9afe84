// Stands in for the synthetic view accessors of res/layout/fragment_map.xml, which Kotlin no longer generates.
package kotlinx.android.synthetic.main.fragment_map

import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.MapView
import ru.garnetix.R

val Fragment.mapBig: MapView get() = requireView().findViewById(R.id.mapBig)
val Fragment.find_me_button: ImageView get() = requireView().findViewById(R.id.find_me_button)
