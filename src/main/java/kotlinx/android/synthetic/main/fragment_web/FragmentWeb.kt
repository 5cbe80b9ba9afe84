// Stands in for the synthetic view accessors of res/layout/fragment_web.xml that the Kotlin
// compiler (kotlin-android-extensions) no longer generates.
package kotlinx.android.synthetic.main.fragment_web

import android.widget.ProgressBar
import android.webkit.WebView
import androidx.fragment.app.Fragment
import ru.garnetix.R

val Fragment.view_web: WebView
    get() = requireView().findViewById(R.id.view_web)

val Fragment.progressBarWeb: ProgressBar
    get() = requireView().findViewById(R.id.progressBarWeb)
