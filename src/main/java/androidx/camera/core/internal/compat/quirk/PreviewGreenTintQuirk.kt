/*
 * Detects the Moto E20 preview green-tint case. The device check alone says whether the quirk can
 * apply at all. needsWorkaround also requires camera "0" and exactly two app use cases, among them
 * a Preview and one whose config declares video capture.
 */
package androidx.camera.core.internal.compat.quirk

import android.os.Build
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.impl.Quirk
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory

/**
 * Workaround for Motorola Moto E20 preview image has a green tint.
 *
 * Applies to the Moto E20 on:
 * - cameraId 0
 * - A combination of [Preview] and a video capture use case running in the surface combination.
 */
object PreviewGreenTintQuirk : Quirk {

    @JvmStatic
    fun isAffectedDevice(): Boolean {
        return isMotorolaMotoE20()
    }

    @JvmStatic
    fun needsWorkaround(cameraId: String, appUseCases: Collection<UseCase>): Boolean {
        return isMotorolaMotoE20() && hasPreviewAndVideoCapture(cameraId, appUseCases)
    }

    private fun isMotorolaMotoE20(): Boolean {
        // Both comparisons ignore case, so "Motorola" or "MOTO E20" also match.
        return Build.BRAND.equals("motorola", true) &&
            Build.MODEL.equals("moto e20", true)
    }

    private fun hasPreviewAndVideoCapture(
        cameraId: String,
        appUseCases: Collection<UseCase>,
    ): Boolean {
        // Any other camera, or any number of use cases other than two (for example preview plus
        // video plus image capture), rules out the workaround.
        if ("0" != cameraId || appUseCases.size != 2) {
            return false
        }

        val hasPreviewUseCase = appUseCases.any { it is Preview }
        val hasVideoCaptureUseCase = appUseCases.any {
            // The option's presence is tested first, so configs that never set a capture type
            // count as not video.
            it.currentConfig.containsOption(UseCaseConfig.OPTION_CAPTURE_TYPE) &&
                it.currentConfig.captureType == UseCaseConfigFactory.CaptureType.VIDEO_CAPTURE
        }

        return hasPreviewUseCase && hasVideoCaptureUseCase
    }
}
