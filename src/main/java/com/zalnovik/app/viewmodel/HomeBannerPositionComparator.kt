/*
 * Orders banners by ascending position only; equal positions compare as zero.
 */
package com.zalnovik.app.viewmodel

class HomeBannerPositionComparator : Comparator<HomeBannerApiItem> {
    override fun compare(first: HomeBannerApiItem, second: HomeBannerApiItem): Int =
        first.position.compareTo(second.position)
}
