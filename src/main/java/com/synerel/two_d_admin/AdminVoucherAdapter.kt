/*
 * Shows a fixed list of AdminVoucher records as RecyclerView rows inflated from item_voucher. Each
 * bind formats the row number, item-count line, amount and creation time for one voucher. It then
 * wires row taps and delete-icon taps to the two callbacks the caller supplies. The adapter only
 * reads the list it was given.
 */
package com.synerel.two_d_admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

class AdminVoucherAdapter(
    private val voucherList: List<AdminVoucher>,
    private val onClick: (AdminVoucher) -> Unit,
    private val onDelete: (AdminVoucher) -> Unit
) : RecyclerView.Adapter<AdminVoucherAdapter.ViewHolder>() {

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row does not repeat
     * findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvVoucherNo: TextView = view.findViewById(R.id.tvVoucherNo)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvItemCount: TextView = view.findViewById(R.id.tvItemCount)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
        val btnDelete: ImageView = view.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_voucher, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val voucher = voucherList[position]
        val df = DecimalFormat("#,###")

        // Formatting; numbering counts down from the list size
        holder.tvVoucherNo.text = "#${String.format("%02d", voucherList.size - position)}"

        // The sub-user name is prefixed only when present, since it defaults to an empty string.
        if (voucher.subUserName.isNotEmpty()) {
            holder.tvItemCount.text = "${voucher.subUserName} \u2022 \u1002\u100f\u1014\u103a\u1038 ${voucher.itemCount} \u1001\u102f"
        } else {
            holder.tvItemCount.text = "\u1002\u100f\u1014\u103a\u1038 ${voucher.itemCount} \u1001\u102f"
        }
        // The grouping pattern turns, for example, 1234567 into "1,234,567 KS".
        holder.tvAmount.text = "${df.format(voucher.totalAmount)} KS"

        // Date Logic
        try {
            // Expects createdAt as "yyyy-MM-dd HH:mm:ss" and shows the date and the 12-hour time
            // on two lines.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.US)
            val timeFormat = SimpleDateFormat("h:mm a", Locale.US)
            val date = inputFormat.parse(voucher.createdAt)
            date?.let { holder.tvDate.text = "${dateFormat.format(it)}\n${timeFormat.format(it)}" }
        } catch (e: Exception) {
            // Any parse failure shows the raw createdAt text instead.
            holder.tvDate.text = voucher.createdAt
        }

        // Click to show details
        holder.itemView.setOnClickListener { onClick(voucher) }

        // Delete callback
        holder.btnDelete.setOnClickListener {
            // Passes the voucher captured at bind time, not one looked up again by position.
            onDelete(voucher)
        }
    }

    override fun getItemCount(): Int = voucherList.size
}
