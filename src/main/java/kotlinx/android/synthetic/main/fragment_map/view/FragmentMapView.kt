// Stands in for the synthetic view accessors of res/layout/fragment_map.xml, which Kotlin no longer generates.
package kotlinx.android.synthetic.main.fragment_map.view

import android.view.View
import android.widget.ImageView
import com.google.android.gms.maps.MapView
import ru.garnetix.R

val View.mapBig: MapView get() = findViewById(R.id.mapBig)
val View.find_me_button: ImageView get() = findViewById(R.id.find_me_button)
