/*
 * Robolectric tests of the user voucher screen, which lists the vouchers of one user's sub-users.
 * launch copies each Int or String pair into the intent as an extra, so a test can leave user_id
 * out. The tests cover the session-filtered list with delete icons hidden, a day with no vouchers,
 * a request refused for a missing user_id, and an HTTP failure.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserVouchersActivityTest {
    @get:Rule val backend = BackendRule()

    private fun launch(vararg extras: Pair<String, Any>): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), UserVouchersActivity::class.java)
        // Ints and Strings take different putExtra overloads; a value of any other type fails the
        // String cast.
        extras.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
        return Robolectric.buildActivity(UserVouchersActivity::class.java, intent).setup().get()
    }

    @Test
    fun listsTheUsersVouchersOfTheSessionNewestFirst() {
        adminPrefs("selected_time_id" to 1)
        val activity = launch("user_id" to 1, "user_name" to "Ko Aung")
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.count() == 3 }

        assertEquals("Ko Aung - ဘောင်ချာများ", activity.text(R.id.tvTitle))
        val first = list.row(0)
        assertEquals("Aung Aung • ဂဏန်း 3 ခု", first.text(R.id.tvItemCount))
        assertEquals("12,500 KS", first.text(R.id.tvAmount))
        // This screen hides the delete icon on every row.
        assertEquals(View.GONE, first.findViewById<View>(R.id.btnDelete).visibility)
        assertEquals("Kyaw Kyaw • ဂဏန်း 1 ခု", list.row(1).text(R.id.tvItemCount))
        // 18,000 is the total of all three rows, not only the two rows checked above.
        assertEquals("18,000 KS", activity.text(R.id.tvTotalAmount))

        assertOpensDetailThenBackCloses(activity, first, 102)
    }

    @Test
    fun emptyListOfTheDayRefusedRequestAndHttpError() {
        val empty = launch("user_id" to 3)
        waitFor { empty.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.findViewById<View>(R.id.totalLayout).visibility)

        // With no user_id extra, the server refuses the request, and its message appears as a
        // toast.
        launch()
        waitFor { ShadowToast.getTextOfLatestToast() == "user_id is required" }

        // Pointing backend.url at a path the test server does not serve makes the request fail
        // with HTTP 404.
        System.setProperty("backend.url", backend.url.replace("/backend/", "/missing/"))
        launch("user_id" to 1)
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Error: ") == true }
    }
}
