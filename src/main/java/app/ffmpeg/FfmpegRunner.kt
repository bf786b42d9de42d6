package app.ffmpeg

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit

/**
 * Runs the ffmpeg program with an argument array on a worker thread. Events come back on the main
 * looper: start, progress as the milliseconds of output written so far (ffmpeg's `time=`), then the
 * end with ffmpeg's exit status and the last lines it printed. A stopped run reports no end.
 */
abstract class FfmpegRunner {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var process: Process? = null
    @Volatile private var stopped = false

    protected abstract fun started()
    protected abstract fun progressed(millis: Int)
    protected abstract fun ended(success: Boolean, output: String)

    protected fun start(args: Array<String>) {
        mainHandler.post { started() }
        Thread {
            val output = StringBuilder()
            val success = try {
                val p = ProcessBuilder(listOf("ffmpeg", "-nostdin") + args).start()
                process = p
                if (stopped) p.destroy()
                p.outputStream.close()
                p.inputStream.close()
                readErrors(p, output)
                p.waitFor() == 0
            } catch (e: Exception) {
                output.append(e.toString())
                false
            }
            mainHandler.post { if (!stopped) ended(success, output.toString()) }
        }.start()
    }

    /** Kills the running ffmpeg and waits for it to exit, so nothing more is written. */
    protected fun stop() {
        stopped = true
        process?.let {
            it.destroy()
            it.waitFor(5, TimeUnit.SECONDS)
        }
    }

    /** Reads stderr line by line (ffmpeg ends its status lines with '\r'), keeping the last lines. */
    private fun readErrors(p: Process, output: StringBuilder) {
        val reader = p.errorStream.bufferedReader()
        val line = StringBuilder()
        while (true) {
            val c = reader.read()
            if (c != '\r'.code && c != '\n'.code && c != -1) {
                line.append(c.toChar())
                continue
            }
            TIME.find(line)?.let { m ->
                val (h, min, s) = m.destructured
                val millis = ((h.toLong() * 60 + min.toLong()) * 60 * 1000 + (s.toDouble() * 1000).toLong()).toInt()
                mainHandler.post { if (!stopped) progressed(millis) }
            }
            if (line.isNotEmpty()) output.append(line).append('\n')
            if (output.length > 4000) output.delete(0, output.length - 4000)
            line.setLength(0)
            if (c == -1) return
        }
    }

    private companion object {
        val TIME = Regex("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
    }
}
