package com.pritevan.util.ui

import androidx.recyclerview.widget.RecyclerView
import com.pritevan.cordialsdk.databinding.ItemLoadingBinding

/** The footer row: a spinner. */
class LoadingViewHolder(binding: ItemLoadingBinding) : RecyclerView.ViewHolder(binding.root)
