/*
 * Shows a swipeable full-screen album with one PhotoFragment page per image, opening at the tapped
 * index and showing the page number in the toolbar subtitle. The newInstance factories put the
 * image list and start index into the arguments. onViewCreated reads them back, picks either the
 * local ImageAdapter list or the ServerImage list, and then shows an empty placeholder or builds
 * the pager. currentPosition is set from the arguments, updated by PageChangeListener and read by
 * onResume to rebuild the subtitle. onResume restyles the toolbar black with white text, and
 * onPause puts the default look back, so the two must be changed together.
 */
package ru.garnetix.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.adapter.SimplePagerAdapter
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getClr
import ru.garnetix.migration.common.getParcelableArrayListExtra
import ru.garnetix.migration.entity.Image
import ru.garnetix.migration.entity.ImageAdapter
import ru.garnetix.migration.entity.ServerImage
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.view.CustomViewPager

class AlbumFragment: BaseAppFragment() {

    /**
     * Zero-based index of the page on screen, first taken from "clicked_pos". The subtitle shows it
     * plus one, so index 2 of 5 images reads "3 <from_iz> 5".
     */
    private var currentPosition = 0
    /**
     * When this list is non-empty it takes precedence, and serverImages is never read from the arguments.
     */
    private var imagesURLs: ArrayList<ImageAdapter> = arrayListOf()
    /**
     * Filled from the "images_server" argument only when imagesURLs is empty; each entry's link
     * becomes one page.
     */
    private var serverImages: ArrayList<ServerImage> = arrayListOf()
    /**
     * Rebuilt by createFragmentArray and handed to SimplePagerAdapter, so page i shows entry i of
     * whichever list is in use.
     */
    private var pagerFragments: ArrayList<Fragment> = arrayListOf()

    /**
     * Created on first access and scoped to this fragment through ViewModelProvider(this).
     */
    override val viewModel: BlankViewModel by lazy { ViewModelProvider(this).get(BlankViewModel::class.java) }

    companion object {
        @JvmStatic
        fun newInstance(position: Int, fromFile: Boolean, filePaths: ArrayList<String>): AlbumFragment {
            val arguments = Bundle()
            val imageList = ArrayList<Image>()
            filePaths.forEach { imageList.add(Image(it)) }
            arguments.putParcelableArrayList("images_list", imageList)
            arguments.putBoolean("from_file", fromFile)
            arguments.putInt("clicked_pos", position)
            return AlbumFragment().apply { this.arguments = arguments }
        }

        @JvmStatic
        fun newInstance(position: Int, images: ArrayList<out ImageAdapter>): AlbumFragment {
            val arguments = Bundle()
            arguments.putParcelableArrayList("images_list", images)
            arguments.putInt("clicked_pos", position)
            return AlbumFragment().apply { this.arguments = arguments }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is reported to analytics each time onCreateView runs.
        AnalyticsHelper.sendView("Альбом", this)
        return inflater.inflate(R.layout.fragment_album, container, false)
    }

    override fun onResume() {
        super.onResume()

        // currentPosition keeps the last page picked in the listener, so returning to page 4 of 7
        // shows "4 <from_iz> 7" instead of the starting page. The total comes from the same list
        // that onViewCreated chose.
        if (imagesURLs.isNotEmpty()){
            context.toolbar.subtitle = "${currentPosition + 1} ${Garnetix.getStr(R.string.from_iz)} ${imagesURLs.size}"
        } else {
            context.toolbar.subtitle = "${currentPosition + 1} ${Garnetix.getStr(R.string.from_iz)} ${serverImages.size}"
        }

        // This restyling is reversed in onPause.
        context.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        context.toolbar.setTitleTextColor(Garnetix.getClr(R.color.white))
        context.toolbar.setSubtitleTextColor(Garnetix.getClr(R.color.white))
        context.setCurrentTitle(Garnetix.getStr(R.string.album))
        context.setToolbarColor(Garnetix.getClr(R.color.black))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing arguments bundle or key gives an empty list instead of null.
        imagesURLs = arguments?.getParcelableArrayListExtra("images_list", ImageAdapter::class.java) ?: arrayListOf()
        // Server images are read only when no local images were passed
        if (imagesURLs.isEmpty()) serverImages = arguments?.getParcelableArrayListExtra("images_server", ServerImage::class.java) ?: arrayListOf()
        // getInt gives 0 when "clicked_pos" is absent.
        currentPosition = arguments?.getInt("clicked_pos") ?: 0

        // With both lists empty, no adapter is set and only the placeholder shows; the subtitle
        // below then reads "1 <from_iz> 0" for position 0.
        if (imagesURLs.isEmpty() && serverImages.isEmpty()) {
            view.findViewById<LinearLayout>(R.id.empty_image).visibility = View.VISIBLE
        } else {
            setupPager()
        }

        if (imagesURLs.isNotEmpty()){
            context.toolbar.subtitle = "${currentPosition + 1} ${Garnetix.getStr(R.string.from_iz)} ${imagesURLs.size}"
        } else {
            context.toolbar.subtitle = "${currentPosition + 1} ${Garnetix.getStr(R.string.from_iz)} ${serverImages.size}"
        }
    }

    private fun setupPager() {
        // The fragment list must be built first, because the adapter is constructed with
        // pagerFragments.
        createFragmentArray()
        // childFragmentManager makes the page fragments children of this fragment.
        val adapter = SimplePagerAdapter(childFragmentManager, pagerFragments)
        requireView().findViewById<CustomViewPager>(R.id.garnetix_ad_pager).adapter = adapter
        // The jump is posted 100 ms later so it runs after the pager has taken the new adapter.
        // false means it jumps without a scroll animation; a view already gone by then is skipped.
        requireView().findViewById<CustomViewPager>(R.id.garnetix_ad_pager).postDelayed({ view?.findViewById<CustomViewPager>(R.id.garnetix_ad_pager)?.setCurrentItem(currentPosition, false) }, 100)
        // The total is fixed at the adapter's count when the pager is set up, and the listener
        // uses it for every later subtitle.
        requireView().findViewById<CustomViewPager>(R.id.garnetix_ad_pager).addOnPageChangeListener(PageChangeListener(adapter.count))
    }

    private fun createFragmentArray() {
        // A fresh list stops a repeated call from adding the same pages twice.
        pagerFragments = arrayListOf()
        if (imagesURLs.isNotEmpty()) {
            imagesURLs.forEach {
                pagerFragments.add(createFragment(it))
            }
        } else {
            serverImages.forEach {
                pagerFragments.add(createFragment((it)))
            }
        }
    }

    /**
     * Clears the subtitle and restores the default navigation icon and toolbar colors that
     * onResume replaced.
     */
    override fun onPause() {
        super.onPause()
        context.toolbar.subtitle = null
        context.toolbar.setNavigationIcon(R.drawable.ic_arrow_navigation)
        context.setToolbarColor(context.getClr(R.color.color_toolbar))
        context.toolbar.setSubtitleTextColor(context.getClr(R.color.black_or_white))
        context.toolbar.setTitleTextColor(context.getClr(R.color.black_or_white))
    }

    /**
     * Local images page through their big field and server images through their link field.
     */
    private fun createFragment(url: ImageAdapter)  = PhotoFragment.newInstance(url.big)
    private fun createFragment(url: ServerImage)  = PhotoFragment.newInstance(url.link)

    /**
     * It is inner so it can write the enclosing fragment's currentPosition.
     */
    inner class PageChangeListener(private val count: Int) : ViewPager.SimpleOnPageChangeListener() {
        // position is zero-based: swiping to index 4 of 10 stores 4 and shows "5 <from_iz> 10".
        override fun onPageSelected(position: Int) {
            currentPosition = position
            context.toolbar.subtitle = "${position + 1} ${Garnetix.getStr(R.string.from_iz)} $count"
        }
    }
}
