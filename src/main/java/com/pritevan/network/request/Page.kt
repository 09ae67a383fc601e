package com.pritevan.network.request

/** One page of a paged list: its number, the number of the last page, and its items. */
class Page(val current: Int, val last: Int, val content: List<Any>)
