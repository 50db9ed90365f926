/*
 * Shows the items of one voucher that the launching intent names. onCreate reads the intent
 * extras, sets the title and back button, and calls fetchDetails once. fetchDetails runs the HTTP
 * request on a background thread and hands the body or an error toast back to the main thread.
 * parseDetails builds the list and the summed total from the reply. onCreate must set the view
 * fields before it calls fetchDetails, because parseDetails writes to them.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.concurrent.Executors
import org.json.JSONObject

/** The numbers of one voucher (extra voucher_id) with their amounts and total. */
class AdminVoucherDetailActivity : AppCompatActivity() {
    /**
     * Read once, when the activity is constructed, from the system property backend.url, with the
     * built-in host as fallback. BackendRule sets this property before each test, so the property
     * must be set before the activity is created.
     */
    private val BASE_URL = System.getProperty("backend.url", "https://backend-host.example/backend/")
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvTotalAmount: TextView
    private lateinit var totalLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_voucher_detail)

        // A missing extra gives 0, and that 0 is still sent as voucher_id=0, since nothing here
        // stops the request.
        val voucherId = intent.getIntExtra("voucher_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        // Only the user's list passes voucher_no; without it the title shows the name alone.
        val voucherNo = intent.getIntExtra("voucher_no", 0)

        recyclerView = findViewById(R.id.recyclerView)
        tvTotalAmount = findViewById(R.id.tvTotalAmount)
        totalLayout = findViewById(R.id.totalLayout)
        // %02d pads to two digits: a voucherNo of 4 gives " #04", and 123 stays " #123". A
        // voucherNo of 0 gives an empty suffix.
        val number = if (voucherNo > 0) " #${String.format("%02d", voucherNo)}" else ""
        findViewById<TextView>(R.id.tvTitle).text = "$subUserName - ဘောင်ချာ$number"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        recyclerView.layoutManager = LinearLayoutManager(this)

        fetchDetails(voucherId)
    }

    private fun fetchDetails(voucherId: Int) {
        // Each call makes its own single-thread executor, which the shutdown below retires once
        // this one task has run.
        val executor = Executors.newSingleThreadExecutor()
        // Toasts and view changes must run on the main thread, so every result is posted through
        // this handler.
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val conn = URL("${BASE_URL}get_voucher_details.php?voucher_id=$voucherId").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // Any status other than 200 gives the same toast as an exception, and the body is
                // not read.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    // Reads the whole body into one string; use closes the reader afterwards.
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseDetails(response) }
                } else handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        // shutdown only refuses new tasks; the task already submitted still runs to the end.
        executor.shutdown()
    }

    private fun parseDetails(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // A missing status reads as "", so it also takes this branch. The list is then left
            // without an adapter, and the total view is not changed.
            if (json.optString("status") != "success") {
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                return
            }
            val data = json.getJSONArray("data")
            // Copies the array into a list once, so the adapter can index it and the total can sum
            // it.
            val items = (0 until data.length()).map { data.getJSONObject(it) }
            // Groups thousands with the default locale's separator, so under an English locale
            // 12500 becomes "12,500".
            val df = DecimalFormat("#,###")
            // Each row: the number above its amount.
            recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                // The platform layout simple_list_item_2 supplies the two text views, text1 and
                // text2.
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    // The number is read as a string, so a leading zero such as "07" is kept.
                    holder.itemView.findViewById<TextView>(android.R.id.text1).text = items[position].getString("number")
                    holder.itemView.findViewById<TextView>(android.R.id.text2).text = "${df.format(items[position].getLong("amount"))} KS"
                }

                override fun getItemCount(): Int = items.size
            }
            totalLayout.visibility = View.VISIBLE
            // Sums every amount: for example, 1000 and 1500 give "2,500 KS". This sum runs inside
            // the try, so a missing or non-numeric amount ends in the Parse Error toast.
            tvTotalAmount.text = "${df.format(items.sumOf { it.getLong("amount") })} KS"
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
