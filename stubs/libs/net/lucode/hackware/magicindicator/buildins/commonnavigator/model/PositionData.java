/*
 * Part of a small working replacement for MagicIndicator (com.github.hackware1993:MagicIndicator),
 * which no registry serves: a tab navigator with titles and a line indicator bound to a ViewPager.
 * Only the members the app calls, with the library's names.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.model;

/** Where one title sits inside the navigator. */
public class PositionData {
    public int mLeft;
    public int mTop;
    public int mRight;
    public int mBottom;
    public int mContentLeft;
    public int mContentRight;

    public int width() {
        return mRight - mLeft;
    }

    public int horizontalCenter() {
        return mLeft + width() / 2;
    }
}
