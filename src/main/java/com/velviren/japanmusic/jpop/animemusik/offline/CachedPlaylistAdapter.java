package com.velviren.japanmusic.jpop.animemusik.offline;

/**
 * Type of Audio574422's cachedPlaylistAdapter field, which is only ever set to null.
 */
final class CachedPlaylistAdapter {
}
