/*
 * Checks the CameraX PreviewGreenTintQuirk. Build brand and model are set through ShadowBuild, and
 * needsWorkaround is asked about a camera id and a list of use cases. Here video() is a Preview
 * whose config carries the VIDEO_CAPTURE capture type.
 */
package io.beldetia.android

import androidx.camera.core.Preview
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory.CaptureType
import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk.isAffectedDevice
import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk.needsWorkaround
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PreviewGreenTintQuirkTest {
    private fun preview() = Preview.Builder().build()
    private fun video() = Preview.Builder()
        .apply { mutableConfig.insertOption(UseCaseConfig.OPTION_CAPTURE_TYPE, CaptureType.VIDEO_CAPTURE) }.build()
    private fun device(brand: String, model: String) {
        ShadowBuild.setBrand(brand)
        ShadowBuild.setModel(model)
    }

    @Test
    fun motoE20WithPreviewAndVideoOnCamera0NeedsWorkaround() {
        device("MOTOROLA", "Moto E20")
        assertTrue(isAffectedDevice())
        // The case that needs the workaround is camera "0" on the affected model, with one plain
        // preview and one video-capture preview.
        assertTrue(needsWorkaround("0", listOf(preview(), video())))
    }

    @Test
    fun otherCameraUseCasesOrDeviceNeedNoWorkaround() {
        device("motorola", "moto e20")
        // Each of these changes one thing from the positive case: another camera id, no plain
        // preview, a third use case, or no video capture.
        assertFalse(needsWorkaround("1", listOf(preview(), video())))
        assertFalse(needsWorkaround("0", listOf(video())))
        assertFalse(needsWorkaround("0", listOf(preview(), video(), preview())))
        assertFalse(needsWorkaround("0", listOf(preview(), preview())))
        device("motorola", "moto e30")
        assertFalse(isAffectedDevice())
        assertFalse(needsWorkaround("0", listOf(preview(), video())))
    }
}
