/*
 * Shows one sub user's vouchers for the session and date held in AdminPrefs, loaded from
 * get_vouchers.php, with a summed total and a delete action per voucher. onCreate reads the intent
 * extras and prefs, binds the views and fetches. onResume rereads the prefs and fetches again.
 * fetchVouchers does its network work on a background executor and posts the body to the main
 * thread, where parseVouchers builds the AdminVoucher list, sorts it and installs the adapter and
 * total. Deleting asks for confirmation, posts to delete_voucher.php and, on success, calls
 * fetchVouchers so the list and total come back from the server.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class AdminSubUserVouchersActivity : AppCompatActivity() {

    /**
     * The "backend.url" system property overrides the default. Endpoint names are appended with no
     * separator, so the value must end with a slash.
     */
    private val BASE_URL = System.getProperty("backend.url", "https://api.example/backend/")

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var tvTotalAmount: TextView
    private lateinit var totalLayout: View
    /**
     * Stays 0 when the intent carries no sub_user_id, which makes onCreate close the screen.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    private var parentUserId: Int = 0
    /**
     * Stays 0 when no session is stored in prefs, and fetchVouchers then sends no session filter.
     */
    private var sessionId: Int = 0
    private var sessionName: String = ""
    /**
     * Held as yyyy-MM-dd and sent as-is in the query string.
     */
    private var selectedDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_sub_user_vouchers)

        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        // Not used for fetching; it is only forwarded to the detail screen.
        parentUserId = intent.getIntExtra("parent_user_id", 0)

        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        sessionName = prefs.getString("selected_time_str", "") ?: ""
        selectedDate = prefs.getString("selected_date", "") ?: ""
        // An empty stored date falls back to today's date, formatted with the device's default
        // locale.
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        // This check runs before any view is bound. finish() inside onCreate sends the activity
        // straight to onDestroy, so onResume never reaches fetchVouchers with unbound lateinit
        // views.
        if (subUserId == 0) {
            Toast.makeText(this, "Sub User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvTotalAmount = findViewById(R.id.tvTotalAmount)
        totalLayout = findViewById(R.id.totalLayout)

        // With an empty sub user name, the title shows only the separator and the fixed label.
        tvTitle.text = "$subUserName - ဘောင်ချာများ"

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        fetchVouchers()
    }

    /**
     * Re-reads the session and date from AdminPrefs on every return to this screen, so a selection
     * changed elsewhere is applied before refetching.
     */
    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        sessionName = prefs.getString("selected_time_str", "") ?: ""
        selectedDate = prefs.getString("selected_date", "") ?: ""
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }
        fetchVouchers()
    }

    private fun fetchVouchers() {
        // Each call makes a new single-thread executor, shut down once its request is done. Since
        // onCreate and onResume both call this on first launch, two requests run and whichever
        // parses last sets the list.
        val executor = Executors.newSingleThreadExecutor()
        // Views and toasts may only be touched on the main thread, so every result is posted
        // through this handler.
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                var urlString = "${BASE_URL}get_vouchers.php?sub_user_id=$subUserId&date=$selectedDate"
                // A sessionId of 0 means none was stored, so the filter is left off and the server
                // gets only sub_user_id and the date.
                if (sessionId > 0) {
                    urlString += "&session_id=$sessionId"
                }
                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                // Only an HTTP 200 reaches the parser. Any other status keeps the list as it last
                // was and shows the error toast.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    // The whole body is read into one string before it is handed to the main
                    // thread.
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseVouchers(response) }
                } else handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        // shutdown() still lets the task already submitted run to the end, and then the thread
        // exits.
        executor.shutdown()
    }

    /**
     * Runs on the main thread. A body whose status is missing or not "success" leaves the screen
     * unchanged with no message. A missing required field throws, which is caught below as a Parse
     * Error and keeps the previous list.
     */
    private fun parseVouchers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val list = mutableListOf<AdminVoucher>()

                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    list.add(AdminVoucher(
                        id = obj.getInt("id"),
                        subUserId = obj.getInt("sub_user_id"),
                        parentUserId = obj.getInt("parent_user_id"),
                        voucherNo = obj.getInt("voucher_no"),
                        totalAmount = obj.getInt("total_amount"),
                        createdAt = obj.getString("created_at"),
                        itemCount = if (obj.has("item_count")) obj.getInt("item_count") else 0,
                        subUserName = if (obj.has("sub_user_name") && !obj.isNull("sub_user_name")) obj.getString("sub_user_name") else subUserName
                    ))
                }

                // Highest voucher number first, so numbers 3, 7, 5 display as 7, 5, 3.
                if (list.size > 1) {
                    list.sortByDescending { it.voucherNo }
                }

                // A successful but empty data array hides the list and the total and shows only
                // the empty message.
                if (list.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    totalLayout.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    // Summing as Long keeps large totals from wrapping past the Int range. For
                    // example, 1500 and 2500 give 4000, shown as "4,000 KS".
                    val total = list.sumOf { it.totalAmount.toLong() }
                    val df = DecimalFormat("#,###")
                    totalLayout.visibility = View.VISIBLE
                    tvTotalAmount.text = "${df.format(total)} KS"
                    // Each successful parse installs a new adapter, replacing the one from the
                    // previous fetch.
                    recyclerView.adapter = AdminVoucherAdapter(list,
                        onClick = { voucher ->
                            val intent = Intent(this, AdminVoucherDetailActivity::class.java).apply {
                                putExtra("voucher_id", voucher.id)
                                // Falls back to the intent name when the voucher's stored name is
                                // empty.
                                putExtra("sub_user_name", voucher.subUserName.ifEmpty { subUserName })
                                putExtra("sub_user_id", subUserId)
                                putExtra("parent_user_id", parentUserId)
                            }
                            startActivity(intent)
                        },
                        onDelete = { voucher ->
                            showDeleteConfirmation(voucher)
                        }
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDeleteConfirmation(voucher: AdminVoucher) {
        // %02d pads numbers below 10, so 7 shows as "07", while 123 stays "123".
        val no = String.format("%02d", voucher.voucherNo)
        AlertDialog.Builder(this)
            .setTitle("ဘောင်ချာဖျက်မည်")
            .setMessage("ဘောင်ချာ #$no ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ -> deleteVoucher(voucher.id) }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Sends voucher_id as a form-encoded POST body. The server's reply decides the outcome, and
     * any non-200 status or exception only shows a toast.
     */
    private fun deleteVoucher(voucherId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}delete_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val postData = "voucher_id=$voucherId"
                // use closes the writer, which flushes the body before responseCode is read and
                // the response is awaited.
                OutputStreamWriter(conn.outputStream).use { it.write(postData) }

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            // When status is not "success", the server's message is shown if it
                            // sent one, and a fixed text otherwise.
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                // The list is refetched rather than edited locally, so both the
                                // rows and the total reflect the server after the delete.
                                fetchVouchers()
                            } else {
                                val msg = if (json.has("message")) json.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "ဖျက်၍မရပါ", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else handler.post { Toast.makeText(this, "ဖျက်၍မရပါ", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }
}
