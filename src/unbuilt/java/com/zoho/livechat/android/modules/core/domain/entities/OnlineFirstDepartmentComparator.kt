package com.zoho.livechat.android.modules.core.domain.entities

/**
 * Orders departments by online status (online first).
 */
internal class OnlineFirstDepartmentComparator : Comparator<Channel.Department> {
    override fun compare(a: Channel.Department, b: Channel.Department): Int {
        // Swapped arguments put online first; a null isOnline counts as offline.
        return compareValues(b.isOnline == true, a.isOnline == true)
    }
}
