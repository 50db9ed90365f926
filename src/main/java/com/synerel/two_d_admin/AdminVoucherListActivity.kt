/*
 * Lists an admin's vouchers from a backend search endpoint, filtered by the session saved in
 * preferences and an optional search term, and lets the admin open or delete each one. onCreate
 * wires the views and a debounced text watcher, and onCreate and onResume both call
 * fetchAllVouchers. That method sends a GET request on a one-thread executor and posts the reply
 * body back to the main looper, where parseResults builds AdminVoucher rows, the title, the total
 * and a new adapter. Deleting goes through a confirmation dialog and then a POST, and success
 * re-fetches with the current search text.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DecimalFormat
import java.util.concurrent.Executors
import org.json.JSONObject

class AdminVoucherListActivity : AppCompatActivity() {
    /**
     * Endpoint names are appended straight onto this value, so any override given through the
     * "backend.url" system property must end with a slash.
     */
    private val BASE_URL = System.getProperty("backend.url", "https://backend-host.example/backend/")
    /**
     * Stays 0 when the preference key is absent, and is sent as admin_id on every search either
     * way.
     */
    private var adminId: Int = 0
    private var sessionId: Int = 0 // Selected session, 0 means none
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvTotalAmount: TextView
    private lateinit var totalLayout: View
    private lateinit var etSearch: EditText
    private lateinit var btnClearSearch: ImageView
    private lateinit var searchLayout: View

    private lateinit var searchHandler: Handler
    /**
     * Holds the last scheduled search so the next keystroke can cancel it before it runs.
     */
    private var searchRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_voucher_list)

        val sharedPref = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        adminId = sharedPref.getInt("admin_id", 0)

        // Read the selected session from SharedPreferences
        sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)

        // The lookups must come before the watcher and click listeners are set, since those
        // callbacks read these lateinit fields.
        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvTotalAmount = findViewById(R.id.tvTotalAmount)
        totalLayout = findViewById(R.id.totalLayout)
        etSearch = findViewById(R.id.etSearch)
        btnClearSearch = findViewById(R.id.btnClearSearch)
        searchLayout = findViewById(R.id.searchLayout)

        tvTitle.text = "ဘောင်ချာများ"
        searchLayout.visibility = View.VISIBLE

        recyclerView.layoutManager = LinearLayoutManager(this)
        btnBack.setOnClickListener { finish() }

        searchHandler = Handler(Looper.getMainLooper())

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable counts as an empty query, and surrounding spaces are dropped, so
                // "  ab " searches for "ab".
                val query = s?.toString()?.trim() ?: ""
                btnClearSearch.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE

                // Debounce: search only after typing pauses for 500 ms
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                // Each runnable captures the query as it stood at that keystroke. Typing "a" then
                // "ab" within 500 ms cancels the "a" search, so only "ab" is fetched.
                searchRunnable = Runnable {
                    fetchAllVouchers(query)
                }
                searchHandler.postDelayed(searchRunnable!!, 500)
            }
        })

        btnClearSearch.setOnClickListener {
            // Clearing the text also fires afterTextChanged, which queues a second empty search
            // 500 ms later; the call below loads the unfiltered list at once.
            etSearch.setText("")
            btnClearSearch.visibility = View.GONE
            fetchAllVouchers("")
        }

        fetchAllVouchers("")
    }

    /**
     * Runs after onCreate and again on each return to this screen, so a session chosen elsewhere
     * and the current search text take effect on return.
     */
    override fun onResume() {
        super.onResume()
        // Re-read the selected session and refresh the list
        val sharedPref = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)
        val currentQuery = etSearch.text.toString().trim()
        fetchAllVouchers(currentQuery)
    }

    private fun fetchAllVouchers(searchQuery: String) {
        // A new executor is made per call; shutdown() after execute() lets the queued task finish
        // and then ends its thread.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Limit results to the selected session
                var urlString = "${BASE_URL}search_vouchers.php?admin_id=$adminId"

                // Only a positive session id narrows the search; 0 leaves session_id off the URL.
                if (sessionId > 0) {
                    urlString += "&session_id=$sessionId"
                }

                if (searchQuery.isNotEmpty()) {
                    // Form encoding turns spaces into "+", so "a b" is sent as search=a+b.
                    val encodedQuery = URLEncoder.encode(searchQuery, "UTF-8")
                    urlString += "&search=$encodedQuery"
                }

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // Any status other than 200 shows the network toast without reading the body.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    val response = reader.use { it.readText() }

                    // A reply to a query that the box no longer holds is dropped, so an older
                    // search that answers late can't replace the newer one's results.
                    handler.post { if (searchQuery == etSearch.text.toString().trim()) parseResults(response, searchQuery) }
                } else handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                e.printStackTrace()
                // Failures to connect, time out or read all end here and show the same toast as a
                // non-200 reply.
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread. A missing "data" array or a missing required field throws, which
     * the catch below turns into a parse-error toast. A status other than "success" changes
     * nothing on screen.
     */
    private fun parseResults(jsonString: String, query: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.optString("status") == "success") {
                val data = json.getJSONArray("data")
                // The total comes from the server's top-level field rather than being summed from
                // the rows, and falls back to 0 if absent.
                val totalAmount = json.optLong("total_amount", 0)
                val matchedUsers = json.optJSONArray("matched_users")

                val voucherList = mutableListOf<AdminVoucher>()
                for (i in 0 until data.length()) {
                    val item = data.getJSONObject(i)
                    voucherList.add(AdminVoucher(
                        item.getInt("id"),
                        item.getInt("sub_user_id"),
                        item.getInt("parent_user_id"),
                        item.getInt("voucher_no"),
                        item.getInt("total_amount"),
                        item.getString("created_at"),
                        item.optInt("item_count", 0),
                        item.optString("sub_user_name", "")
                    ))
                }

                // The pattern groups thousands with commas, so 1234567 shows as "1,234,567 KS".
                val formatter = DecimalFormat("#,###")

                // The title counts entries in matched_users only while a query is active and the
                // array is present; otherwise it returns to the default title.
                if (query.isNotEmpty() && matchedUsers != null) {
                    tvTitle.text = "ရှာဖွေမှု: ${matchedUsers.length()} ဦး"
                } else {
                    tvTitle.text = "ဘောင်ချာများ"
                }

                // An empty list hides the total row even if total_amount is non-zero.
                if (voucherList.isNotEmpty()) {
                    totalLayout.visibility = View.VISIBLE
                    tvTotalAmount.text = "${formatter.format(totalAmount)} KS"
                } else {
                    totalLayout.visibility = View.GONE
                }

                // A fresh adapter replaces the old one on every reply. The first lambda handles a
                // tap on a row and the second handles a delete request.
                recyclerView.adapter = AdminVoucherAdapter(
                    voucherList,
                    { voucher ->
                        val intent = Intent(this, AdminVoucherDetailActivity::class.java)
                        // The detail screen receives the voucher id and sub-user name under these
                        // keys.
                        intent.putExtra("voucher_id", voucher.id)
                        intent.putExtra("sub_user_name", voucher.subUserName)
                        startActivity(intent)
                    },
                    { voucher ->
                        // Show Delete Confirmation
                        showDeleteConfirmation(voucher)
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // Confirmation Popup Dialog
    private fun showDeleteConfirmation(voucher: AdminVoucher) {
        // "%02d" pads to at least two digits: 7 becomes "07", while 123 stays "123".
        val formattedNo = String.format("%02d", voucher.voucherNo)
        AlertDialog.Builder(this)
            .setTitle("ဘောင်ချာဖျက်မည်")
            .setMessage("ဘောင်ချာ #$formattedNo ကို ဖျက်ရန် သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteVoucher(voucher.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    // Call API to delete
    private fun deleteVoucher(voucherId: Int) {
        // Follows the same executor-and-main-handler pattern as fetchAllVouchers.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = URL("${BASE_URL}delete_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // The id is an Int, so the form body needs no escaping. use() closes the writer,
                // which sends the body before the response code is read.
                OutputStreamWriter(conn.outputStream).use { it.write("voucher_id=$voucherId") }

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    val response = reader.use { it.readText() }

                    handler.post {
                        // An unparseable body shows the failure toast, and return@post leaves only
                        // this posted lambda.
                        val json = try { JSONObject(response) } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "ဖျက်၍မရပါ", Toast.LENGTH_SHORT).show()
                            return@post
                        }
                        // A reply whose status is anything other than "success" shows no message
                        // and leaves the list unrefreshed.
                        if (json.optString("status") == "success") {
                            Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                            // Re-fetching with the box's current text keeps the active filter
                            // after the row disappears.
                            fetchAllVouchers(etSearch.text.toString().trim()) // Refresh List
                        }
                    }
                } else handler.post { Toast.makeText(this, "ဖျက်၍မရပါ", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                e.printStackTrace()
                // A connection or read failure shows the generic network toast rather than the
                // delete-failure message.
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        // Same shutdown pattern as in fetchAllVouchers; the submitted delete still completes.
        executor.shutdown()
    }
}
