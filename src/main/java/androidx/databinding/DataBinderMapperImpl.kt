package androidx.databinding

import android.view.View
import ru.garnetix.BR
import ru.garnetix.R

/**
 * DataBindingUtil's static initializer does `new androidx.databinding.DataBinderMapperImpl()`; the data
 * binding compiler normally generates it. Hand-written: one entry per binding layout.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            // sign-in (issue 3)
            // home (issue 4)
            // catalog (issue 5)
            // company (issue 6)
            // booking (issue 7)
            // group sessions (issue 8)
            // entries (issue 9)
            // chats (issue 10)
            // more (issue 11)
            else -> null
        }

    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = when (tag) {
        // sign-in (issue 3)
        // home (issue 4)
        // catalog (issue 5)
        // company (issue 6)
        // booking (issue 7)
        // group sessions (issue 8)
        // entries (issue 9)
        // chats (issue 10)
        // more (issue 11)
        else -> 0
    }

    override fun convertBrIdToString(localId: Int): String? = when (localId) {
        BR._all -> "_all"
        BR.viewModel -> "viewModel"
        else -> null
    }
}
