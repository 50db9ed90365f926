/*
 * Robolectric tests of the admin voucher list, each against fresh data on the local test server.
 * launch stores admin_id 1 and SELECTED_SESSION_ID 1 in AdminPrefs, then waits for four rows.
 * search types a query and advances the main looper by 500 ms before any result is awaited. The
 * tests check the row fields and the total, searching and clearing the search, and deleting while
 * a search is active, including a reply that is not JSON.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminVoucherListActivityTest {
    @get:Rule val backend = BackendRule()

    /** Starts the list and waits for the 4 vouchers of admin 1's session 1. */
    private fun launch(): Activity {
        adminPrefs("admin_id" to 1, "SELECTED_SESSION_ID" to 1)
        val screen = Robolectric.buildActivity(AdminVoucherListActivity::class.java).setup().get()
        waitFor { screen.findViewById<RecyclerView>(R.id.recyclerView).count() == 4 }
        return screen
    }

    private fun search(screen: Activity, query: String) {
        screen.findViewById<EditText>(R.id.etSearch).setText(query)
        // idleFor moves the paused main-looper clock forward and runs every task due by then, so
        // work posted with a delay of up to 500 ms fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun listsTheAdminsVouchersOfTheSelectedSession() {
        val screen = launch()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)

        val row = list.row(0)
        assertEquals("#04", row.text(R.id.tvVoucherNo))
        // created_at is shown as day.month.year, a line break, then 12-hour time.
        assertEquals("18.12.2026\n9:15 AM", row.text(R.id.tvDate))
        assertEquals("Aung Aung • ဂဏန်း 2 ခု", row.text(R.id.tvItemCount))
        assertEquals("2,500 KS", row.text(R.id.tvAmount))
        // The header total covers all four rows, not only the one checked here.
        assertEquals("19,000 KS", screen.text(R.id.tvTotalAmount))
        assertEquals("ဘောင်ချာများ", screen.text(R.id.tvTitle))

        assertOpensDetailThenBackCloses(screen, row, 101)
    }

    @Test
    fun searchShowsMatchingSubUsersAndClearShowsAllAgain() {
        val screen = launch()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)

        search(screen, "aung")
        waitFor { list.count() == 2 }
        // "aung" matches one sub-user, whose two vouchers make 15,000.
        assertEquals("ရှာဖွေမှု: 1 ဦး", screen.text(R.id.tvTitle))
        assertEquals("15,000 KS", screen.text(R.id.tvTotalAmount))

        search(screen, "nobody")
        waitFor { list.count() == 0 }
        // A search with no matches hides the total area.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.totalLayout).visibility)

        screen.findViewById<View>(R.id.btnClearSearch).performClick()
        waitFor { list.count() == 4 }
        assertEquals("", screen.text(R.id.etSearch))
        assertEquals("ဘောင်ချာများ", screen.text(R.id.tvTitle))
    }

    @Test
    fun deleteAsksThenRefetchesWithTheCurrentSearch() {
        val screen = launch()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        search(screen, "aung")
        waitFor { list.count() == 2 }

        // After the delete, the list is fetched again with "aung" still in the field, which leaves
        // one row of 2,500.
        assertEquals("ဘောင်ချာ #02 ကို ဖျက်ရန် သေချာပါသလား?", confirmDelete(list.row(1)))
        waitFor { list.count() == 1 }
        assertEquals("ဖျက်ပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        assertEquals("2,500 KS", screen.text(R.id.tvTotalAmount))

        // From here on, delete_voucher.php answers 200 with a body that is not JSON, so the screen
        // shows its own failure text and keeps the row.
        backend.answer("delete_voucher.php", "Warning: database busy")
        confirmDelete(list.row(0))
        waitFor { ShadowToast.getTextOfLatestToast() == "ဖျက်၍မရပါ" }
        assertEquals(1, list.count())
    }
}
