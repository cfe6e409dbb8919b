/*
 * White is ordinal 0 and Black 1, so their order matters.
 */
package com.garvivel.cache

/**
 * Which URL list a list file holds; its ordinal goes to the list engine.
 */
enum class ListType {
    White,
    Black
}
