/*
 * Immutable record for one voucher; item count and sub-user name are optional.
 */
package com.synerel.two_d_admin

data class AdminVoucher(
    val id: Int,
    val subUserId: Int,
    val parentUserId: Int,
    val voucherNo: Int,
    val totalAmount: Int,
    val createdAt: String,
    val itemCount: Int = 0,
    val subUserName: String = ""
)
