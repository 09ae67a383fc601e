package com.zoho.livechat.android.ui.fragments

import androidx.fragment.app.Fragment

/** A fragment of the chat screens, told of network changes and of back presses. */
abstract class BaseFragment : Fragment() {

    abstract fun onNetworkChange(isInternetConnected: Boolean)

    /** Returns whether the press was handled. */
    abstract fun onBackPressed(): Boolean
}
