package com.pritevan.feature.inboxmessage.getinboxmessages.model

/** Narrows a fetch of inbox messages; null means no filter. */
class InboxFilterParams(val isRead: Boolean? = null)
