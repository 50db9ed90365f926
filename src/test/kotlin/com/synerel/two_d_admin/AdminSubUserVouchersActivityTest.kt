/*
 * Robolectric tests of the sub-user voucher screen. BackendRule starts a fresh local test server
 * for each test. launch passes the screen a sub-user id, a fixed name and parent user 1, then
 * drives it through setup. waitFor lets the background requests land before any rows are read. The
 * tests cover the session filter in selected_time_id, the list for the whole day, a missing id,
 * and deleting a voucher.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminSubUserVouchersActivityTest {
    @get:Rule val backend = BackendRule()

    private fun launch(subUserId: Int): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AdminSubUserVouchersActivity::class.java)
            .putExtra("sub_user_id", subUserId).putExtra("sub_user_name", "Aung Aung").putExtra("parent_user_id", 1)
        // setup takes the activity through create, start and resume, and the list request starts
        // on that path.
        return Robolectric.buildActivity(AdminSubUserVouchersActivity::class.java, intent).setup().get()
    }

    @Test
    fun listsTheSubUsersVouchersOfTheSessionNewestNumberFirst() {
        // With selected_time_id set, the list is expected to hold 2 rows, against the 3 rows of
        // the day when no session is set in the next test.
        adminPrefs("selected_time_id" to 1)
        val activity = launch(11)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.count() == 2 }

        assertEquals("Aung Aung - ဘောင်ချာများ", activity.text(R.id.tvTitle))
        assertEquals("12,500 KS", list.row(0).text(R.id.tvAmount))
        assertEquals("2,500 KS", list.row(1).text(R.id.tvAmount))
        // The total is the sum of the two rows: 12,500 + 2,500 = 15,000.
        assertEquals("15,000 KS", activity.text(R.id.tvTotalAmount))

        // Row 0, the newest voucher number, is voucher 102.
        assertOpensDetailThenBackCloses(activity, list.row(0), 102)
    }

    @Test
    fun withoutASessionAllVouchersOfTheDayShowAndASubUserWithNoneThatDayShowsTheEmptyText() {
        val list = launch(11).findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.count() == 3 }

        // Sub-user 15 has no vouchers that day, so the empty text shows and the total area stays
        // hidden.
        val empty = launch(15)
        waitFor { empty.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.findViewById<View>(R.id.totalLayout).visibility)
    }

    @Test
    fun withoutASubUserIdTheScreenCloses() {
        // Built with no extras and only created, so the screen shows its toast and finishes inside
        // onCreate.
        val activity = Robolectric.buildActivity(AdminSubUserVouchersActivity::class.java).create().get()
        assertEquals("Sub User ID not found", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteRefetchesAndARefusedDeleteShowsTheBackendsMessage() {
        adminPrefs("selected_time_id" to 1)
        val activity = launch(11)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.count() == 2 }

        // Deleting #02 makes the screen fetch again, which leaves one row whose 2,500 becomes the
        // total.
        assertEquals("ဘောင်ချာ #02 ကို ဖျက်မှာ သေချာပါသလား?", confirmDelete(list.row(0)))
        waitFor { list.count() == 1 }
        assertEquals("ဖျက်ပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        assertEquals("2,500 KS", activity.text(R.id.tvTotalAmount))

        // Removes the remaining voucher directly on the server, so the app's delete of it is
        // refused and the server's message is shown.
        backend.deleteVoucher(101)
        confirmDelete(list.row(0))
        waitFor { ShadowToast.getTextOfLatestToast() == "Voucher not found" }
    }
}
