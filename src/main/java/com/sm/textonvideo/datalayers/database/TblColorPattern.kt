/*
 * One Room row holding five color ints under colorPatternId. It is Serializable, so it can go into
 * Intents or Bundles.
 */
package com.sm.textonvideo.datalayers.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "tbl_color_pattern")
data class TblColorPattern(
    @PrimaryKey
    @ColumnInfo(name = "color_pattern_id")
    var colorPatternId: Int,
    var color1: Int,
    var color2: Int,
    var color3: Int,
    var color4: Int,
    var color5: Int
): Serializable
