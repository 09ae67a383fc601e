package com.zoho.livechat.android.modules.core.domain.entities

/** Falls back to comparing names when [comparator] reports a tie. */
internal class DepartmentNameTiebreakComparator3(private val comparator: Comparator<Channel.Department>) : Comparator<Channel.Department> {
    override fun compare(a: Channel.Department, b: Channel.Department): Int {
        val primary = comparator.compare(a, b)
        // Names only break ties; compareValues sorts a null name before any non-null name.
        return if (primary != 0) primary else compareValues(a.name, b.name)
    }
}
