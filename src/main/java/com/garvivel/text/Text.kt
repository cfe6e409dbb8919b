package com.garvivel.text

/**
 * True when the text holds at least one character that is not white space.
 */
fun CharSequence?.hasText(): Boolean = this != null && this.isNotBlank()
