package com.qualaro.robin.kotlin.clienthistory

import androidx.room.Dao
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/**
 * A store app as the app info API describes it, kept in the preview app's client history. The
 * Android links and versions come both at the top level and nested; the preview list aligns the
 * two copies before saving.
 */
@Entity(tableName = "client_history")
data class AppInfo(
    @PrimaryKey var appid: String = "",
    var code: String = "",
    var name: String = "",
    var logo: String = "",
    var desc: String = "",
    var customer_name: String = "",
    var email: String = "",
    var website: String = "",
    var apcp_id: String = "",
    var android_link: String = "",
    var live_android: String = "",
    var sneakpeek_android: String = "",
    @Embedded(prefix = "links_") var links: Links = Links(),
    @Embedded(prefix = "version_") var qualaro_version: QualaroVersion = QualaroVersion()
) {
    data class Links(var android: String = "")

    data class QualaroVersion(
        var live_android: String = "",
        var sneakpeek_android: String = ""
    )

    @Dao
    interface ClientHistoryDao {
        /** Saving an app again replaces its earlier row. */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun insert(app: AppInfo)

        @Query("SELECT * FROM client_history ORDER BY name")
        fun getAll(): List<AppInfo>
    }
}
