package com.brarirex.vpn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric is the host. It has created App (App.onCreate ran); like
 * Android's launcher this resolves the app's launcher activity and starts it, then prints the texts
 * that the first screen shows and saves it as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class Launch {
    @Test
    fun start() {
        val intent = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName(intent.component!!.className) as Class<Activity>
        val root = Robolectric.buildActivity(main, intent).setup().get().window.decorView
        idle()
        println("== first screen ==")
        texts(root).filter { it.isNotBlank() }.forEach { println(it) }
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/first-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/first-screen.png")
    }
}
