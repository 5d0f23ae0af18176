package code.name.tingzaobaocom.model

/**
 * An article of the news site, played as a song. content holds the date or text the list shows,
 * previewContent the "分类  | 日期" line.
 */
class OnlineArticle(
    id: Long = 0L,
    title: String = "",
    val url: String = "",
    val content: String = "",
    val previewContent: String = "",
    val displayUrl: String = "",
    val imgUrl: String? = null,
    duration: Long = 0L,
    trackNumber: Int = 0,
    year: Int = 0,
    dateModified: Long = 0L,
    albumId: Long = 0L,
    albumName: String? = null,
    artistId: Long = 0L,
    artistName: String = "",
    composer: String? = null,
    albumArtist: String? = null
) : Song(id, title, trackNumber, year, duration, url, dateModified, albumId, albumName, artistId, artistName, composer, albumArtist)
