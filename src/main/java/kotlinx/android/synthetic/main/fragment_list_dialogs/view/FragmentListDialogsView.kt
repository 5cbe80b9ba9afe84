// Stands in for the synthetic view accessors of res/layout/fragment_list_dialogs.xml that the
// kotlin-android-extensions plugin generated; Kotlin no longer generates them.
package kotlinx.android.synthetic.main.fragment_list_dialogs.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ru.garnetix.R

val View.dialogs_layout: View get() = findViewById(R.id.dialogs_layout)
val View.rvDialogs: RecyclerView get() = findViewById(R.id.rvDialogs)
val View.refresh_dialogs: SwipeRefreshLayout get() = findViewById(R.id.refresh_dialogs)
val View.empty_layout: View get() = findViewById(R.id.empty_layout)
