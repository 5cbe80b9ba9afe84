/*
 * Concrete home-screen blocks, each built from the listener events and one list of data; the base
 * class's bind() sets up the title, the "all" button and the list, and load() pushes the data into
 * the adapter. Taps are routed by looking up the first event of the needed listener type in
 * events, so a widget built without that listener quietly ignores the tap. Categories, banners and
 * certificates use the generic RowAdapter, whose row root is the whole item view, while the VIP,
 * deals and examples blocks use their own adapters.
 */
package ru.garnetix.view.dashboard

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import ru.garnetix.R
import ru.garnetix.adapter.dashboard.ExamplesGridAdapter
import ru.garnetix.adapter.dashboard.VipAdapter
import ru.garnetix.adapter.discount.DealAdapter
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.listener.company.ItemClickListener
import ru.garnetix.listener.company.MoreClickListener
import ru.garnetix.listener.dashboard.BannerClickListener
import ru.garnetix.listener.dashboard.CategoryClickListener
import ru.garnetix.listener.dashboard.CertificatesClickListener
import ru.garnetix.listener.dashboard.CompanyClickListener
import ru.garnetix.listener.dashboard.DashboardEvent
import ru.garnetix.listener.dashboard.EntryClickListener
import ru.garnetix.listener.dashboard.ExamplesClickListener
import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.CertificateCityTemplateForm
import ru.garnetix.migration.entity.Deal
import ru.garnetix.migration.entity.Example
import ru.garnetix.migration.entity.retrofit.response.CompanyShort
import ru.garnetix.migration.entity.retrofit.response.HomeResponse.Banner

/**
 * Category chips: the row layout's root is cast to TextView in fill, so list_item_home_chip must
 * have a TextView as its root or binding throws ClassCastException.
 */
class CategoriesWidget(events: List<DashboardEvent>, private val categories: List<Category>) : DashboardWidget(events) {
    override val title = R.string.home_categories
    override val adapter = RowAdapter<Category>(R.layout.list_item_home_chip,
        { view, item -> (view as TextView).text = item.name },
        { event<CategoryClickListener>()?.onCategoryClicked(it) })

    /**
     * Assigning items goes through RowAdapter's setter, which calls notifyDataSetChanged, so the
     * list redraws in full.
     */
    override fun load() {
        adapter.items = categories
    }
}

/**
 * The VIP block is the only one that turns off horizontal, so its list scrolls vertically.
 */
class VipWidget(events: List<DashboardEvent>, private val companies: List<CompanyShort>) : DashboardWidget(events) {
    override val title = R.string.home_vip
    override val horizontal = false
    /**
     * Both listeners are looked up once, when the adapter is built, and a missing one is passed on
     * as null.
     */
    override val adapter = VipAdapter().apply {
        setCompanyClick(event<CompanyClickListener>())
        setEntryClick(event<EntryClickListener>())
    }

    /**
     * A new ArrayList copy is handed over, so the adapter never shares the widget's own list.
     */
    override fun load() {
        adapter.setItems(ArrayList(companies))
    }
}

class DealsWidget(events: List<DashboardEvent>, private val deals: List<Deal>) : DashboardWidget(events) {
    override val title = R.string.home_deals
    /**
     * The click maps the adapter position back into deals, so the adapter must keep the order
     * given in load(); TAG tells the listener which block the tap came from.
     */
    override val adapter = DealAdapter(SimpleItemClickListener { _, position ->
        event<ItemClickListener>()?.onItemClicked(deals[position].id, TAG)
    })
    /**
     * more is never null here, so the "all" button is always shown for deals.
     */
    override val more: (() -> Unit) = { event<MoreClickListener>()?.onMoreClick(TAG) }

    override fun load() {
        adapter.setDiscounts(ArrayList(deals))
    }

    companion object {
        const val TAG = "DealsWidget"
    }
}

class BannersWidget(events: List<DashboardEvent>, private val banners: List<Banner>) : DashboardWidget(events) {
    override val title = R.string.home_banners
    /**
     * Banners load item.image with Glide into a root cast to ImageView; a tap on a banner whose
     * link is null does nothing.
     */
    override val adapter = RowAdapter<Banner>(R.layout.list_item_home_image,
        { view, item -> Glide.with(view).load(item.image).into(view as ImageView) },
        { banner -> banner.link?.let { event<BannerClickListener>()?.onBannerClicked(it) } })

    override fun load() {
        adapter.items = banners
    }
}

/**
 * Every grid tap ignores its position and, like the "all" button, calls the same onExamplesClick.
 */
class ExamplesWidget(events: List<DashboardEvent>, private val examples: List<Example>) : DashboardWidget(events) {
    override val title = R.string.home_examples
    override val adapter = ExamplesGridAdapter(SimpleItemClickListener { _, _ -> event<ExamplesClickListener>()?.onExamplesClick() })
    override val more: (() -> Unit) = { event<ExamplesClickListener>()?.onExamplesClick() }

    override fun load() {
        adapter.items = ArrayList(examples)
    }
}

class CertificatesWidget(events: List<DashboardEvent>, private val certificates: List<CertificateCityTemplateForm>) : DashboardWidget(events) {
    override val title = R.string.home_certificates
    /**
     * Certificates share the banner image row layout, and any row tap opens the whole certificates
     * list rather than one item.
     */
    override val adapter = RowAdapter<CertificateCityTemplateForm>(R.layout.list_item_home_image,
        { view, item -> Glide.with(view).load(item.backgroundCityTemplate).into(view as ImageView) },
        { event<CertificatesClickListener>()?.onCertificatesClick() })
    override val more: (() -> Unit) = { event<CertificatesClickListener>()?.onCertificatesClick() }

    override fun load() {
        adapter.items = certificates
    }
}
