package io.beldetia.android

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun coldStartLinkIsAnsweredToInitialLink() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://ht.beldetia.io/house/7"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val answer = activity.flutterEngine.dartExecutor.call("ht.beldetia.io/channel", "initialLink")
        assertEquals("https://ht.beldetia.io/house/7", answer.value)
    }
}
