/*
 * Shows one user's vouchers for a chosen date and, optionally, a chosen session, loaded from a
 * backend over HTTP. onCreate reads the user from the launching intent and the date and session
 * from shared preferences, using today's date when none is stored. onResume rereads those
 * preferences and fetches again. fetchVouchers downloads the response on a background thread and
 * passes the raw text to parseVouchers on the UI thread. parseVouchers rebuilds voucherList, sorts
 * it, then shows either the empty message or the list with a grand total, and makes each row open
 * the detail screen.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class UserVouchersActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var tvTotalAmount: TextView
    private lateinit var totalLayout: View
    
    /**
     * Stays 0 when the intent has no "user_id" extra, and 0 is still sent to the backend as the
     * user id.
     */
    private var userId: Int = 0
    private var userName: String = ""
    /**
     * Values of 0 or less mean no session is chosen, so no session_id filter is added to the
     * request.
     */
    private var sessionId: Int = 0
    private var selectedDate: String = ""
    /**
     * The adapter is given this same list object, and each successful parse clears and refills it
     * in place.
     */
    private val voucherList = mutableListOf<UserVoucher>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_vouchers)

        userId = intent.getIntExtra("user_id", 0)
        userName = intent.getStringExtra("user_name") ?: ""

        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        selectedDate = prefs.getString("selected_date", "") ?: ""
        if (selectedDate.isEmpty()) {
            // Uses the yyyy-MM-dd form, which is sent as the date query parameter.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        initViews()
        fetchVouchers()
    }

    /**
     * Rereads the preferences so a date or session changed on another screen applies when the user
     * returns here.
     */
    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        selectedDate = prefs.getString("selected_date", "") ?: ""
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        fetchVouchers()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvTotalAmount = findViewById(R.id.tvTotalAmount)
        totalLayout = findViewById(R.id.totalLayout)

        tvTitle.text = "$userName - ဘောင်ချာများ"

        btnBack.setOnClickListener { finish() }

        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun fetchVouchers() {
        // Network calls cannot run on Android's main thread, so the request runs on a plain worker
        // thread.
        Thread {
            try {
                // The path is appended directly, so the base URL must end with a slash.
                val baseUrl = System.getProperty("backend.url", "https://lottery-admin.example/backend/")
                // userId and selectedDate go into the query string without URL encoding.
                var path = "get_user_all_vouchers.php?user_id=$userId&date=$selectedDate"
                
                // Filter by session if one is selected
                if (sessionId > 0) {
                    path += "&session_id=$sessionId"
                }

                val url = URL(baseUrl + path)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // HttpURLConnection throws when the server returns an error status. The catch
                // below reports that as a toast.
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()

                // Hops back to the UI thread because parseVouchers changes views.
                runOnUiThread {
                    parseVouchers(response)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun parseVouchers(response: String) {
        try {
            val json = JSONObject(response)
            // A missing "status" key throws, and the catch below reports it as a parse error.
            if (json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                // The list is cleared only when the status is success. Any other status leaves the
                // list already on screen unchanged.
                voucherList.clear()
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    voucherList.add(UserVoucher(
                        id = item.getInt("id"),
                        subUserId = item.getInt("sub_user_id"),
                        subUserName = item.optString("sub_user_name", ""),
                        subUserDisplayId = item.optInt("sub_user_display_id", 0),
                        voucherNo = item.getInt("voucher_no"),
                        totalAmount = item.getDouble("total_amount"),
                        createdAt = item.getString("created_at"),
                        itemCount = item.getInt("item_count")
                    ))
                }

                // Sort by latest first
                if (voucherList.size > 1) {
                    // This compares createdAt as plain strings, so the order is by time only if
                    // the backend uses a fixed-width format such as yyyy-MM-dd HH:mm:ss.
                    voucherList.sortByDescending { it.createdAt }
                }

                if (voucherList.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    totalLayout.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    
                    var grandTotal = 0L
                    for (v in voucherList) {
                        // Each amount is truncated before it is added. For example, 1500.75 and
                        // 200.5 sum to 1500 + 200 = 1700, not 1701.
                        grandTotal += v.totalAmount.toLong()
                    }
                    // Groups thousands using the default locale's separator, so 1700 is shown as
                    // "1,700 KS".
                    val df = DecimalFormat("#,###")
                    totalLayout.visibility = View.VISIBLE
                    tvTotalAmount.text = "${df.format(grandTotal)} KS"

                    // Pass callback to open voucher detail
                    recyclerView.adapter = UserVoucherAdapter(voucherList) { voucher ->
                        val intent = Intent(this, AdminVoucherDetailActivity::class.java).apply {
                            putExtra("voucher_id", voucher.id)
                            putExtra("sub_user_name", voucher.subUserName)
                            putExtra("voucher_no", voucher.voucherNo)
                        }
                        startActivity(intent)
                    }
                }
            } else {
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
