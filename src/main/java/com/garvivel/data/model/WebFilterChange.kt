/*
 * ObjectChange specialised for WebFilter; all four constructor arguments pass straight through.
 */
package com.garvivel.data.model

class WebFilterChange(
    l: Long,
    old: WebFilter,
    new: WebFilter,
    changes: Set<String>
) : ObjectChange<WebFilter>(l, old, new, changes) {

}
