// Stands in for the view accessors of res/layout/fragment_super_entry_summary.xml that the retired
// kotlin-android-extensions plugin generated; Kotlin no longer generates them.
package kotlinx.android.synthetic.main.fragment_super_entry_summary

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.R

/**
 * Each read searches the fragment's current view again. requireView throws IllegalStateException
 * when the fragment has no view, unlike FragmentViews.find, which returns null. The property type
 * is the type findViewById casts to, so a view of another class at this id fails at the call site.
 */
val Fragment.logo: ImageView get() = requireView().findViewById(R.id.logo)
val Fragment.company_name: TextView get() = requireView().findViewById(R.id.company_name)
val Fragment.beauty_shop_address: TextView get() = requireView().findViewById(R.id.beauty_shop_address)
/**
 * Typed as CompoundButton, so a checkbox or a switch at cbAccept both fit.
 */
val Fragment.cbAccept: CompoundButton get() = requireView().findViewById(R.id.cbAccept)
val Fragment.btnConditions: TextView get() = requireView().findViewById(R.id.btnConditions)
val Fragment.llConditionsAccept: View get() = requireView().findViewById(R.id.llConditionsAccept)
val Fragment.btnPayment: View get() = requireView().findViewById(R.id.btnPayment)
val Fragment.record_button: TextView get() = requireView().findViewById(R.id.record_button)
val Fragment.payment_button: View get() = requireView().findViewById(R.id.payment_button)
val Fragment.multi_entry_list: RecyclerView get() = requireView().findViewById(R.id.multi_entry_list)
