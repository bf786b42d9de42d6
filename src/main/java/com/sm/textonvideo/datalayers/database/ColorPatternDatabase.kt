/*
 * Gives one shared Room database, built lazily on the first getInstance call. Synchronization
 * makes concurrent first calls share a single build. The application context keeps it from holding
 * an activity.
 */
package com.sm.textonvideo.datalayers.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class ColorPatternDatabase : RoomDatabase() {

    abstract fun textOnVideoAppDao(): TextOnVideoAppDao

    companion object {

        private var instance: ColorPatternDatabase? = null
        private const val DB_NAME = "text_on_video.db"

        @Synchronized
        fun getInstance(context: Context): ColorPatternDatabase? {
            if (instance == null) {
                // A schema version change without a migration drops all data, and DAO calls may
                // run on the main thread.
                instance = Room.databaseBuilder(context.applicationContext, ColorPatternDatabase::class.java, DB_NAME).fallbackToDestructiveMigration().allowMainThreadQueries().build()
            }
            return instance
        }
    }
}
