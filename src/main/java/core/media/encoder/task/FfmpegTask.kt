package core.media.encoder.task

import app.ffmpeg.FfmpegRunner

/**
 * ffmpeg run for the trim screen: success then finish. The listener knows no failure, so a failed
 * run ends like a cancelled one, and the screen is not sent on with a broken file.
 */
class FfmpegTask : FfmpegRunner() {
    private var listener: EncoderListener? = null

    fun setEncoderListener(listener: EncoderListener) {
        this.listener = listener
    }

    fun execute(args: Array<String>): FfmpegTask = apply { start(args) }

    fun cancel() {
        stop()
        listener?.onCancel()
    }

    override fun started() {
        listener?.onStart()
    }

    override fun progressed(millis: Int) {
        listener?.onProgress(millis)
    }

    override fun ended(success: Boolean, output: String) {
        if (success) {
            listener?.onSuccess(output)
            listener?.onFinish(output)
        } else {
            listener?.onCancel()
        }
    }
}
