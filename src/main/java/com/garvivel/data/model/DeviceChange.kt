/*
 * ObjectChange specialised for PhoneNumber; all four constructor arguments pass straight through.
 */
package com.garvivel.data.model

class DeviceChange(
    l: Long,
    old: PhoneNumber,
    new: PhoneNumber,
    changes: Set<String>
) : ObjectChange<PhoneNumber>(l, old, new, changes) {

}
