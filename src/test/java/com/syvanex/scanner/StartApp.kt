package com.syvanex.scanner

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.zxing.BarcodeFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its host does: the launcher activity with the camera permission granted,
 * then the activity that it starts, with the stub servers up. With -Dstart.scan=<code> a preview
 * frame shows that barcode to the camera. Saves a screenshot of the screen reached and prints its
 * path. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        resetAppState()
        startStubServer().use { server ->
            shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
            val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
            val next = shadowOf(startup).nextStartedActivity
            println("StartupActivity started ${next.component!!.className} (${next.action})")

            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            createPreviewSurface(main)
            idleUntil { PreferencesTracker.hasRemoteSecrets(context) }
            System.getProperty("start.scan")?.takeIf { it.isNotBlank() }?.let { code ->
                shadowOf(cameraOf(main)).invokePreviewCallback(previewFrame(code, if (code.length == 12) BarcodeFormat.UPC_A else BarcodeFormat.EAN_13))
                idleUntil { main.mShareButton.isShown }
                Thread.sleep(1500)
            }
            idleUntil { true }

            val view = main.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(System.getProperty("start.screenshot") ?: "target/screenshot.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot of ${main.javaClass.simpleName}: ${file.path}")
        }
    }
}
