package com.calvevo.utaika

import android.content.pm.PackageInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheBridgeOnTheAppsPage() {
        val activity = launchMainActivity()
        val webView = activity.bridge.webView
        val url = shadowOf(webView).lastLoadedUrl
        // Asks for the root path, as the WebView would; the !! fails the test when the client
        // returns no response.
        val page = activity.bridge.webViewClient.shouldInterceptRequest(webView, request("$url/"))!!
            .data.reader().readText()
        val title = Regex("<title>(.*)</title>").find(page)!!.groupValues[1]
        println("MainActivity loaded $url; the page served for it is titled \"$title\"")
        assertEquals("https://localhost", url)
        assertEquals("Utaika", title)
        // The bridge serves it with its native side injected.
        assertTrue(page.contains("Capacitor"))
    }
}

/** Starts MainActivity as Android does, on a host that has a WebView. */
fun launchMainActivity(): MainActivity {
    // Registers a WebView package on Robolectric's shadow, so the activity starts on a host that
    // reports one installed.
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
        packageName = "com.google.android.webview"
        versionName = "124.0.6367.0"
    })
    // setup() takes the activity through create, start and resume to visible, so the bridge and
    // its WebView exist on return.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The request for url that a WebView makes. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
