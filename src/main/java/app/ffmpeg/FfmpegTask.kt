package app.ffmpeg

/** ffmpeg run for the merge service: success or failure, then finish; a stopped run reports nothing. */
class FfmpegTask : FfmpegRunner() {
    private var listener: EncoderListener? = null

    fun setListener(listener: EncoderListener) {
        this.listener = listener
    }

    fun execute(args: Array<String>): FfmpegTask = apply { start(args) }

    fun stopTask() = stop()

    override fun started() {
        listener?.onStart()
    }

    override fun progressed(millis: Int) {
        listener?.onProgress(millis)
    }

    override fun ended(success: Boolean, output: String) {
        if (success) listener?.onSuccess(output) else listener?.onFailure(output)
        listener?.onFinish()
    }
}
