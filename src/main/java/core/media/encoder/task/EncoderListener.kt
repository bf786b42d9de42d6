package core.media.encoder.task

/** Events of a trim run by [FfmpegTask], all delivered on the main thread. */
interface EncoderListener {
    fun onStart()
    fun onProgress(progress: Int)
    fun onSuccess(message: String?)
    fun onCancel()
    fun onFinish(title: String?)
}
