/*
 * A plain RecyclerView holder that only wraps the given item view.
 */
package com.brivaria.client.view

import android.support.v7.widget.RecyclerView
import android.view.View

class SimpleViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)
