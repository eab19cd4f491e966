package unnamed

/** A file name shown as a title: the name without its extension ("Song.mp3" -> "Song"). */
fun String.toTitle(): String = substringBeforeLast(".").ifEmpty { this }
