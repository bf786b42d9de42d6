/*
 * Orders files by last-modified time, newest first, with equal times comparing as 0; one shared
 * instance serves all sorts, and a null entry throws.
 */
package com.sm.textonvideo.activities

import java.io.File
import java.util.Comparator

internal class NewestFirstComparator : Comparator<File?> {

    override fun compare(file1: File?, file2: File?): Int {
        return when {
            file1!!.lastModified() > file2!!.lastModified() -> {
                -1
            }
            file1.lastModified() < file2.lastModified() -> {
                1
            }
            else -> {
                0
            }
        }
    }

    companion object {
        val instance: NewestFirstComparator = NewestFirstComparator()
    }
}
