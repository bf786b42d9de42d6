/*
 * Room access to both tables: it saves, lists and deletes VideoData rows and saves and lists color
 * patterns. Each call runs synchronously on the caller's thread.
 */
package com.sm.textonvideo.datalayers.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TextOnVideoAppDao {

    /**
     * Inserting an existing id replaces that row, so saving is also how a row is updated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOnlySingleData(videoData: VideoData)

    /**
     * No ORDER BY, so row order is not guaranteed.
     */
    @Query("SELECT * FROM tbl_data")
    fun fetchAllData(): MutableList<VideoData>?

    @Delete
    fun deleteData(videoData: VideoData)


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertColorPattern(tblColorPattern: TblColorPattern)

    @Query("SELECT * FROM tbl_color_pattern")
    fun getAllColorPattern(): MutableList<TblColorPattern>?

}
