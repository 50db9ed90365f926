/*
 * A single Robolectric test that reaches the detail screen through the voucher list. It loads
 * admin 1's list, taps the first row, and builds AdminVoucherDetailActivity from the intent that
 * tap started. The detail screen then fetches from the local test server. The checks cover the
 * title, both rows, the total and the back button.
 */
package com.synerel.two_d_admin

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminVoucherDetailActivityTest {
    @get:Rule val backend = BackendRule()

    @Test
    fun tappingAVoucherShowsItsNumbersAmountsAndTotal() {
        adminPrefs("admin_id" to 1)
        val admin = Robolectric.buildActivity(AdminVoucherListActivity::class.java).setup().get()
        val vouchers = admin.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { vouchers.count() == 5 }
        vouchers.row(0).performClick()

        // nextStartedActivity gives the intent the row tap started, so the extras are the ones the
        // list really sends.
        val activity = Robolectric.buildActivity(AdminVoucherDetailActivity::class.java, shadowOf(admin).nextStartedActivity).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.count() == 2 }
        // The title has no " #NN" suffix because the list's intent carries no voucher_no.
        assertEquals("Aung Aung - ဘောင်ချာ", activity.text(R.id.tvTitle))
        assertEquals("07", list.row(0).text(android.R.id.text1))
        assertEquals("1,000 KS", list.row(0).text(android.R.id.text2))
        assertEquals("25", list.row(1).text(android.R.id.text1))
        assertEquals("2,500 KS", activity.text(R.id.tvTotalAmount))

        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
