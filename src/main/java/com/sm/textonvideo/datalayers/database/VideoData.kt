/*
 * A Room row for a saved item, keyed by id, with its text data, creation time and file path.
 */
package com.sm.textonvideo.datalayers.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "tbl_data")
data class VideoData(@PrimaryKey @ColumnInfo(name = "id") var id: Int, var data: String, var createdDate: Long, var path: String) :
    Serializable
