package com.pritevan.network.request

/** Asks for one page of size items. next() moves this request on to the following page. */
class PageRequest(page: Int, val size: Int) {

    var page: Int = page
        private set

    fun next(): PageRequest {
        page++
        return this
    }
}
