package com.sm.textonvideo.datalayers.model

/**
 * A built-in palette of two to five colour resource ids; 0 marks an empty slot.
 */
data class ColorPattern(val color1: Int, val color2: Int, val color3: Int, val color4: Int, val color5: Int)
