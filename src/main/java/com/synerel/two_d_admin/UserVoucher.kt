/*
 * One row of a user's voucher list: owner, number, total, creation time and item count.
 */
package com.synerel.two_d_admin

data class UserVoucher(
    val id: Int,
    val subUserId: Int,
    val subUserName: String,
    val subUserDisplayId: Int,
    val voucherNo: Int,
    val totalAmount: Double,
    val createdAt: String,
    val itemCount: Int
)
