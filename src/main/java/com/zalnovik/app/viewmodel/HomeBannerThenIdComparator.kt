/*
 * Applies the wrapped comparator first and breaks its ties by ascending id, giving equal-primary
 * banners a fixed order.
 */
package com.zalnovik.app.viewmodel

class HomeBannerThenIdComparator(
    private val primary: Comparator<HomeBannerApiItem>,
) : Comparator<HomeBannerApiItem> {
    override fun compare(first: HomeBannerApiItem, second: HomeBannerApiItem): Int {
        val p = primary.compare(first, second)
        if (p != 0) return p
        return first.id.compareTo(second.id)
    }
}
