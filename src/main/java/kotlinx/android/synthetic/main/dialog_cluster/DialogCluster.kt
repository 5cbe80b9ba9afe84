// Stands in for the synthetic view accessors that Kotlin (kotlin-android-extensions) no longer
// generates: the views of dialog_cluster, looked up in the fragment's view.
package kotlinx.android.synthetic.main.dialog_cluster

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R

val Fragment.rvList: RecyclerView get() = requireView().findViewById(R.id.rvList)
