/*
 * Part of a small working replacement for MagicIndicator (com.github.hackware1993:MagicIndicator),
 * which no registry serves: a tab navigator with titles and a line indicator bound to a ViewPager.
 * Only the members the app calls, with the library's names.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

/** The indicator drawn under the titles; it is told where the titles are and how far the pager is. */
public interface IPagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    void onPositionDataProvide(List<PositionData> dataList);
}
