// Stands in for the synthetic view accessors that Kotlin (kotlin-android-extensions) no longer
// generates: the views of list_item_company_map, looked up under a row view.
package kotlinx.android.synthetic.main.list_item_company_map.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ru.garnetix.R

val View.btnRoute: View get() = findViewById(R.id.btnRoute)
val View.btnMessage: View get() = findViewById(R.id.btnMessage)
val View.btnBook: View get() = findViewById(R.id.btnBook)
val View.vPremium: View get() = findViewById(R.id.vPremium)
val View.ivVip: View get() = findViewById(R.id.ivVip)
val View.tvCompanyName: TextView get() = findViewById(R.id.tvCompanyName)
val View.tvCompanyCategories: TextView get() = findViewById(R.id.tvCompanyCategories)
val View.tvCompanyAddress: TextView get() = findViewById(R.id.tvCompanyAddress)
val View.tvRating: TextView get() = findViewById(R.id.tvRating)
val View.tvDistance: TextView get() = findViewById(R.id.tvDistance)
val View.ivCompanyIcon: ImageView get() = findViewById(R.id.ivCompanyIcon)
