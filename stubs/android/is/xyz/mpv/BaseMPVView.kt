// Stand-in for mpv-android's is.xyz.mpv.BaseMPVView: it ships with the native mpv binding, which no Maven registry
// serves. Written from the app's subclass (player/OfficialMpvProbeView.kt) and its host activity only: initialize()
// starts MPVLib around the subclass's option hooks, playFile() keeps the URL until the surface exists, and the surface
// callbacks attach the surface to MPVLib and submit the pending "loadfile".
package `is`.xyz.mpv

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

abstract class BaseMPVView(context: Context, attrs: AttributeSet) : SurfaceView(context, attrs), SurfaceHolder.Callback {
    private var voInUse = "gpu"
    private var filePath: String? = null
    private var surfaceAttached = false

    protected abstract fun initOptions()
    protected abstract fun postInitOptions()
    protected abstract fun observeProperties()

    fun initialize(configDir: String, cacheDir: String) {
        MPVLib.create(context)
        MPVLib.setOptionString("config-dir", configDir)
        MPVLib.setOptionString("cache-dir", cacheDir)
        initOptions()
        MPVLib.init()
        postInitOptions()
        observeProperties()
        holder.addCallback(this)
    }

    protected fun setVo(vo: String) {
        voInUse = vo
        MPVLib.setOptionString("vo", vo)
    }

    fun playFile(filePath: String) {
        if (surfaceAttached) MPVLib.command(arrayOf("loadfile", filePath)) else this.filePath = filePath
    }

    fun destroy() {
        holder.removeCallback(this)
        if (surfaceAttached) MPVLib.detachSurface()
        surfaceAttached = false
        MPVLib.destroy()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        MPVLib.attachSurface(holder.surface)
        surfaceAttached = true
        MPVLib.setPropertyString("vo", voInUse)
        filePath?.let {
            MPVLib.command(arrayOf("loadfile", it))
            filePath = null
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        MPVLib.setPropertyString("android-surface-size", "${width}x$height")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        MPVLib.setPropertyString("vo", "null")
        MPVLib.detachSurface()
        surfaceAttached = false
    }
}
