/*
 * Shopping has ordinal 3, so its bit is 0x8; a mask of 0x9 means AdultGame and Shopping.
 */
package com.garvivel.cache

/**
 * Categories of the URL lists. The ordinal is the bit of the category mask a list gives for a URL,
 * so the order is part of the list format (16 at most: 0xffff means "not listed").
 */
enum class ListCategory {
    AdultGame,
    Alcool,
    OnlineGame,
    Shopping,
    Medicine,
    Fileshare,
    Pest,
    Null
}
