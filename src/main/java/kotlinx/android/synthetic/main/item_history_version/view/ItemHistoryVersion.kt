// Stands in for the synthetic view accessors of res/layout/item_history_version.xml that the Kotlin
// compiler (kotlin-android-extensions) no longer generates.
package kotlinx.android.synthetic.main.item_history_version.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ru.garnetix.R
import ru.garnetix.view.ExpandableTextView

/**
 * Each read searches the receiver's subtree again. A missing id gives null, which the non-null
 * property type turns into a NullPointerException at the call site.
 */
val View.btnUpdate: TextView get() = findViewById(R.id.btnUpdate)
val View.ivNewVersion: ImageView get() = findViewById(R.id.ivNewVersion)
val View.tvVersionAccessAlert: TextView get() = findViewById(R.id.tvVersionAccessAlert)
/**
 * Cast to the app's ExpandableTextView, so the row layout must use that class at tvDescription.
 */
val View.tvDescription: ExpandableTextView get() = findViewById(R.id.tvDescription)
val View.tvVersionName: TextView get() = findViewById(R.id.tvVersionName)
val View.tvVersionDate: TextView get() = findViewById(R.id.tvVersionDate)
val View.tvCurrentVersion: TextView get() = findViewById(R.id.tvCurrentVersion)
val View.tvMore: TextView get() = findViewById(R.id.tvMore)
