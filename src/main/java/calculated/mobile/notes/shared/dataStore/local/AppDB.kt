/*
 * Room database holding the single files table, reached through filesDao. getDB hands out one
 * shared instance built on the application context.
 */
package calculated.mobile.notes.shared.dataStore.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import calculated.mobile.notes.model.FileModel

/**
 * Queries run on the calling thread; the notes are few and small.
 */
@Database(entities = [FileModel::class], version = 1, exportSchema = false)
abstract class AppDB : RoomDatabase() {
    abstract fun filesDao(): FilesDao

    companion object {
        private var instance: AppDB? = null
        private var application: Context? = null

        /**
         * One database per process, that is per Application instance.
         */
        @Synchronized
        fun getDB(context: Context): AppDB {
            // Keying to the application context stops the static field from holding an Activity
            // passed in.
            val app = context.applicationContext
            // A different application context rebuilds the database and replaces the kept
            // instance.
            if (instance == null || application !== app) {
                // allowMainThreadQueries lets the DAO be called from the UI thread. The database
                // file is notes.db.
                instance = Room.databaseBuilder(app, AppDB::class.java, "notes.db").allowMainThreadQueries().build()
                application = app
            }
            return instance!!
        }
    }
}
