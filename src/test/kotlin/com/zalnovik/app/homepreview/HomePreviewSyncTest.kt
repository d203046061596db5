/*
 * Checks what the app writes into Android TV launcher channels through the TvProvider registered
 * in start, next to a CatalogServer the app is pointed at. The row helper finds a channel by
 * display name and returns its preview programs' intent links, heaviest weight first. One test
 * runs HomePreviewSync as on a leanback device and polls the Новинки row until it settles. The
 * other drives PreviewPublisher directly to show that favourites are cleared when their owner
 * changes.
 */
package com.zalnovik.app.homepreview

import android.content.pm.PackageManager
import android.media.tv.TvContract
import com.android.providers.tv.TvProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Android TV launcher rows, written to the TV provider (its stand-in here). HomePreviewSync is a
// process-wide object that keeps listening to sign-ins: instrumentedPackages gives this class its own
// sandbox, so it does not sync during other tests.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zalnovik.app.homepreview"])
class HomePreviewSyncTest {
    private lateinit var server: CatalogServer
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var tv: TvProvider

    @Before fun start() {
        server = connectToStandInBackend()
        tv = Robolectric.setupContentProvider(TvProvider::class.java, TvContract.AUTHORITY)
    }
    @After fun stop() = server.stop()

    // The preview links of the named channel, in weight order.
    private fun row(name: String): List<String> {
        // Scans every channel for the display name. An unknown name returns an empty list instead
        // of querying a missing channel.
        val channel = app.contentResolver.query(TvContract.Channels.CONTENT_URI, arrayOf(TvContract.Channels._ID, TvContract.Channels.COLUMN_DISPLAY_NAME), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.firstOrNull { it.second == name }?.first } ?: return emptyList()
        // Sorting by descending weight puts the first launcher item first in the returned list.
        return app.contentResolver.query(TvContract.buildPreviewProgramsUriForChannel(channel), arrayOf(TvContract.PreviewPrograms.COLUMN_INTENT_URI, TvContract.PreviewPrograms.COLUMN_WEIGHT), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toList() }.sortedByDescending { it.second }.map { it.first }
    }

    @Test fun leanbackHomeShowsTheNewCatalogueRow() {
        // Marks the device as leanback and initialises Firebase before initialize, as on a TV.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        HomePreviewSync.initialize(app)
        HomePreviewSync.refreshCatalog()
        // The row is replaced on every catalogue or episodes update: wait for its settled content.
        val first = listOf("vecher-s-orlovym", "akademiya-grez", "semeinyi-biznes")
        val deadline = System.currentTimeMillis() + 10_000
        var links = row("Новинки")
        // Polls every 50 ms for up to 10 s until the row holds 12 links starting with the expected
        // three. If the deadline passes, the asserts below report what the row held then.
        while ((links.size != 12 || links.take(3).map { PreviewMovies.tokenFromLink(it) } != first) && System.currentTimeMillis() < deadline) { Thread.sleep(50); links = row("Новинки") }
        assertEquals(first, links.take(3).map { PreviewMovies.tokenFromLink(it) })
        assertEquals(12, links.distinct().size)
    }

    @Test fun anotherOwnersFavouritesLeaveTheLauncher() {
        val publisher = PreviewPublisher(app)
        val film = Movie(1, "gorod-teney", "Город теней", null, 2025, "https://img.example.com/posters/gorod-teney.jpg", null, null, null)
        // Sets the owner key to uid-a:profile-1 first, so the favourite written next belongs to
        // that owner.
        publisher.clearFavoritesOnOwnerChange("uid-a:profile-1")
        // syncFavorites returns the number of links published, here 1, when its check lambda
        // allows it. The last assert shows that a refused check gives null.
        assertEquals(1, publisher.syncFavorites(listOf(film)) { true })
        publisher.invalidateFavoritesOwner("uid-a", "profile-1")
        assertEquals(listOf("zalnovik://movie/gorod-teney"), row("Избранное"))
        // Calling this with the same owner kept the row. Another profile of the same uid counts as
        // a new owner and empties the Избранное row.
        publisher.invalidateFavoritesOwner("uid-a", "profile-2")
        assertEquals(emptyList<String>(), row("Избранное"))
        assertEquals(null, publisher.syncFavorites(listOf(film)) { false })
    }
}
