/*
 * Maps times between startMillis and endMillis to x coordinates on a piecewise-linear scale of
 * hourWidth per hour, raised wherever a clipped interval would otherwise be narrower than
 * minimumWidth. The constructor sweeps the sorted interval edges once, storing each breakpoint's
 * cumulative coordinate and the rate of the segment it opens; position then interpolates inside
 * that segment.
 */
package com.zalnovik.app.player.streamcore

import java.util.TreeMap

class ReadableEpgAxis(
    val startMillis: Long,
    val endMillis: Long,
    hourWidth: Double,
    minimumWidth: Double,
    intervals: List<Pair<Long, Long>>
) {
    private val points: LongArray
    private val coordinates: DoubleArray
    private val rates: DoubleArray

    init {
        require(endMillis > startMillis && hourWidth > 0.0 && minimumWidth > 0.0)

        val baseRate = hourWidth / 3_600_000.0
        val boundaries = sortedMapOf<Long, MutableList<Pair<Double, Int>>>()
        boundaries[startMillis] = mutableListOf()
        boundaries[endMillis] = mutableListOf()
        intervals.forEach { (start, end) ->
            val clippedStart = start.coerceAtLeast(startMillis)
            val clippedEnd = end.coerceAtMost(endMillis)
            if (clippedEnd > clippedStart) {
                // E.g. minimumWidth 60 over 10 minutes needs 0.0001 per ms, above the 0.0000667
                // base of hourWidth 240, so this interval is kept.
                val requiredRate = minimumWidth / (clippedEnd - clippedStart)
                if (requiredRate > baseRate) {
                    boundaries.getOrPut(clippedStart) { mutableListOf() }.add(requiredRate to +1)
                    boundaries.getOrPut(clippedEnd) { mutableListOf() }.add(requiredRate to -1)
                }
            }
        }

        points = boundaries.keys.toLongArray()
        coordinates = DoubleArray(points.size)
        rates = DoubleArray(points.size) { baseRate }

        // Counts of the required rates of the intervals covering the current segment; the largest
        // one sets the rate.
        val active = TreeMap<Double, Int>()
        points.forEachIndexed { index, point ->
            if (index > 0) {
                // Uses the previous segment's rate, so it must run before this point's edges
                // change active.
                coordinates[index] = coordinates[index - 1] +
                    (point - points[index - 1]) * rates[index - 1]
            }
            boundaries.getValue(point).forEach { (rate, delta) ->
                val count = (active[rate] ?: 0) + delta
                if (count == 0) active.remove(rate) else active[rate] = count
            }
            rates[index] = maxOf(baseRate, active.lastKeyOrNull() ?: baseRate)
        }
    }

    fun position(timeMillis: Long): Double {
        val clampedTime = timeMillis.coerceIn(startMillis, endMillis)
        var index = points.binarySearch(clampedTime)
        // Turns a miss into the preceding breakpoint; startMillis is always a breakpoint and the
        // time is clamped, so the index stays non-negative.
        if (index < 0) index = -index - 2
        return coordinates[index] + (clampedTime - points[index]) * rates[index]
    }

    private fun TreeMap<Double, Int>.lastKeyOrNull(): Double? =
        if (isEmpty()) null else lastKey()
}
