package com.synerel.two_d_admin

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows a user's vouchers in the rows of AdminVoucherAdapter, amounts cut to whole numbers. This
 * screen deletes nothing, so the delete icon is hidden.
 */
class UserVoucherAdapter(
    private val voucherList: List<UserVoucher>,
    private val onClick: (UserVoucher) -> Unit
) : RecyclerView.Adapter<AdminVoucherAdapter.ViewHolder>() {

    private val rows = AdminVoucherAdapter(
        voucherList.map {
            AdminVoucher(it.id, it.subUserId, 0, it.voucherNo, it.totalAmount.toInt(), it.createdAt, it.itemCount, it.subUserName)
        },
        { voucher -> onClick(voucherList.first { it.id == voucher.id }) },
        {}
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = rows.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: AdminVoucherAdapter.ViewHolder, position: Int) {
        rows.onBindViewHolder(holder, position)
        holder.btnDelete.visibility = View.GONE
    }

    override fun getItemCount(): Int = rows.itemCount
}
