/*
 * Orders files newest first by lastModified: a later timestamp sorts before an earlier one, and
 * equal timestamps compare as zero.
 */
package com.sm.textonvideo.activities

import java.io.File
import java.util.Comparator

internal class LastModifiedComparator : Comparator<File> {

    override fun compare(o1: File?, o2: File?): Int {
        val lm1 = o1!!.lastModified()
        return if (lm1 > o2!!.lastModified()) {
            -1
        } else if (o1.lastModified() < o2.lastModified()) {
            1
        } else {
            0
        }
    }
}
