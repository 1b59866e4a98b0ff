package io.tormera.sdk

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.asCoroutineDispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The app's context, with the ANDROID_ID that a device has and Robolectric leaves unset. */
internal val app: Context
    get() = ApplicationProvider.getApplicationContext<Context>().also {
        Settings.Secure.putString(it.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
    }

/** Runs the main looper until the condition holds, failing after ten seconds. */
internal fun waitFor(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Hands state written off the main thread (the controls' 2 s hide) to Compose before the test
    // queries it.
    Snapshot.sendApplyNotifications()
}

/**
 * A pool for the SDK's IO work in one test: drain() waits until none is left, so that no write
 * outlives the test and meets the next test's reset device settings.
 */
internal class TestIo {
    private val pool = Executors.newFixedThreadPool(4) as ThreadPoolExecutor
    val dispatcher = pool.asCoroutineDispatcher()

    fun drain() {
        repeat(3) {
            waitFor("the SDK's IO work") { pool.activeCount == 0 && pool.queue.isEmpty() }
            Thread.sleep(50)
        }
        pool.shutdown()
    }
}

internal fun adInfo(id: String = "ad1", urls: AdInfo.TrackingUrls = AdInfo.TrackingUrls()) =
    AdInfo(id, AdInfo.Media("http://127.0.0.1/$id.mp4"), AdInfo.Media(null), "Title $id", "About $id", "store.$id", "imp-$id", urls)

/** The collector's stand-in: HTTPS on 127.0.0.1:443, its host name mapped there by the hosts file. */
internal fun collector(): MockWebServer {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("api.prod.sdk.example").build()
    HttpsURLConnection.setDefaultSSLSocketFactory(
        HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
    return MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        start(InetAddress.getByName("127.0.0.1"), 443)
    }
}
