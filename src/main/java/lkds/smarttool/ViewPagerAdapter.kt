package lkds.smarttool

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The SmartTool tabs: each page is a fragment with its title. notifyDataSetChanged rebuilds the
 * pages' views (every page answers POSITION_NONE), so they show the NVRAM once it is read.
 */
class ViewPagerAdapter(fm: FragmentManager, private val pages: List<Pair<Fragment, String>>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = pages[position].first

    override fun getCount(): Int = pages.size

    override fun getPageTitle(position: Int): CharSequence = pages[position].second

    override fun getItemPosition(`object`: Any): Int = POSITION_NONE
}
