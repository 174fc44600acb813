package com.example.onebook.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One spine item of an imported book. filePath is the extracted chapter file; smilPath is its
 * media overlay, if any. The rows go with their book.
 */
@Entity(
    tableName = "chapters",
    foreignKeys = [ForeignKey(entity = Book::class, parentColumns = ["id"], childColumns = ["bookId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("bookId")]
)
data class Chapter(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookId: Long,
    val title: String,
    val filePath: String,
    @ColumnInfo(name = "index") val chapterOrder: Int,
    val byteLength: Long = 0,
    val smilPath: String? = null
) {
    // The readers address a chapter by its file
    val contentPath: String get() = filePath
}
