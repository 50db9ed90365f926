package com.synerel.two_d_admin

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the backend stand-in with its seed's data for each test and points the app at it. */
class BackendRule : ExternalResource() {
    private lateinit var server: HttpServer
    lateinit var url: String

    override fun before() {
        server = BackendStub.start(0, Paths.get("stubs/backend/seed.txt"))
        url = "http://127.0.0.1:${server.address.port}/backend/"
        System.setProperty("backend.url", url)
        // The seed's vouchers are of this day, bar one of the day before.
        adminPrefs("selected_date" to "2026-12-18")
    }

    override fun after() {
        server.stop(0)
        System.clearProperty("backend.url")
    }

    /** Makes the backend answer every call of one script with this body, as a broken script would. */
    fun answer(script: String, body: String) = server.createContext("/backend/$script") {
        it.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length.toLong())
        it.responseBody.use { out -> out.write(body.toByteArray()) }
    }

    /** Deletes a voucher as another admin would, behind the app's back. */
    fun deleteVoucher(id: Int) = URL("${url}delete_voucher.php").openConnection().run {
        doOutput = true
        getOutputStream().use { it.write("voucher_id=$id".toByteArray()) }
        getInputStream().close()
    }
}

fun adminPrefs(vararg values: Pair<String, Any>) {
    val editor = RuntimeEnvironment.getApplication().getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
    values.forEach { (key, value) -> if (value is Int) editor.putInt(key, value) else editor.putString(key, value as String) }
    editor.commit()
}

/** Runs the main looper until the app's background requests have brought the condition about. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // A request that was already on its way lands too.
    Thread.sleep(100)
    shadowOf(Looper.getMainLooper()).idle()
}

fun RecyclerView.count() = adapter?.itemCount ?: -1

fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Taps the row's delete icon and answers yes; gives the question that was asked. */
fun confirmDelete(row: View): String {
    row.findViewById<View>(R.id.btnDelete).performClick()
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    val question = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    return question
}

/** A tap on the row opens the detail screen of its voucher, and the back button closes the list. */
fun assertOpensDetailThenBackCloses(list: Activity, row: View, voucherId: Int) {
    row.performClick()
    val detail = shadowOf(list).nextStartedActivity
    assertEquals(AdminVoucherDetailActivity::class.java.name, detail.component!!.className)
    assertEquals(voucherId, detail.getIntExtra("voucher_id", 0))
    list.findViewById<View>(R.id.btnBack).performClick()
    assertTrue(list.isFinishing)
}

fun Activity.text(id: Int) = window.decorView.text(id)
