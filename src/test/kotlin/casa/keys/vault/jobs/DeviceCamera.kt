package casa.keys.vault.jobs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.SurfaceView
import android.view.ViewGroup
import androidx.core.view.children
import casa.keys.vault.R
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The device's camera, the host's part under the camera screens: the camera permission granted, a back and a front
 * camera that CameraX can bind its preview and capture to, and the photo a camera takes.
 */
internal object DeviceCamera {
    fun install(context: Context) {
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val cameras = shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                // JPEG, the camera's own format and YUV (the HAL's numbers), in sizes down to a preview that fits the screen
                val streams = StreamConfigurationMapBuilder.newBuilder()
                listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240)).forEach { size ->
                    listOf(0x21, 0x22, 0x23).forEach { streams.addOutputSize(it, size) }
                }
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
            }
            cameras.addCamera("$id", characteristics)
        }
    }

    /** Whether the camera screen [screen] has bound its camera: its preview has the surface that the camera's preview asked for. */
    fun bound(screen: Activity) = screen.findViewById<ViewGroup>(R.id.camera).children.any { it is SurfaceView }

    /** A photo as a camera screen saves it: a JPEG file. */
    fun photo(): File = File.createTempFile("photo", ".jpg").apply {
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
