/*
 * Exception wrapping a cause; its message becomes the cause's toString.
 */
package com.garvivel.d.sync

class SyncException(cause: Throwable) : Exception(cause)
