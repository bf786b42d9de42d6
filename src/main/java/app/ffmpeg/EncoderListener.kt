package app.ffmpeg

/** Events of a merge run by [FfmpegTask], all delivered on the main thread. */
interface EncoderListener {
    fun onStart()
    fun onProgress(millis: Int?)
    fun onSuccess(message: String?)
    fun onFailure(message: String?)
    fun onFinish()
}
