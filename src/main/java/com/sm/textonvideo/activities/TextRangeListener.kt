/*
 * Copies a range bar's two thumb values into the given text model as whole-number start and end
 * times, dropping any fraction.
 */
package com.sm.textonvideo.activities

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
import com.sm.textonvideo.datalayers.model.TextModel

internal class TextRangeListener(private val textModel: TextModel) : OnRangeSeekbarChangeListener {
    override fun valueChanged(minValue: Number, maxValue: Number) {
        textModel.startTime = minValue.toInt()
        textModel.endTime = maxValue.toInt()
    }
}
