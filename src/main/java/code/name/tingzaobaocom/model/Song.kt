package code.name.tingzaobaocom.model

import java.io.Serializable

/**
 * A playable item of the queue. data is where its content is read from (an article's url).
 */
open class Song(
    val id: Long,
    val title: String,
    val trackNumber: Int,
    val year: Int,
    val duration: Long,
    val data: String,
    val dateModified: Long,
    val albumId: Long,
    val albumName: String?,
    val artistId: Long,
    val artistName: String,
    val composer: String?,
    val albumArtist: String?
) : Serializable
