/*
 * Reads the text file log.log from external storage, pulls an escaped JSON array of log entries
 * out of each line that starts with a quote and bracket, and keeps every new entry in a shared
 * list. Entries are grouped by the last ten characters of their address, and each group becomes
 * one ViewPager page. The activity requests storage permission, sets the pager adapter, then
 * parses the file, and parses it again once permission is granted. Each page's fragment takes the
 * activity's entry list when it attaches and shows only the entries of its group, aligned by
 * direction.
 */
package co.uk.talnotix.myapplication

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import kotlin.math.min

class MainActivity : AppCompatActivity() {
    data class LogList(val logs: List<LogEntry>)
    private var sectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * Fragments hold this same list object from onAttach, so they see entries added to it later.
     */
    val logList = mutableListOf<LogEntry>()
    /**
     * Distinct ten-character address endings in the order first seen; a page's position is its
     * index here.
     */
    val logIdList = mutableListOf<String>()

    private val PERMISSION_REQUEST_CODE = 1234

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // If the permission is missing, the readFile below fails on FileReader, and that exception
        // is an IOException, so it is caught; onRequestPermissionsResult then reads the file
        // again.
        checkPermissions()
        // Create the adapter that will return a fragment for each log id.
        sectionsPagerAdapter =
            SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        val pager: ViewPager = findViewById(R.id.pagerContainer)
        pager.adapter = sectionsPagerAdapter
        // The adapter must already be set, since readFile updates it through a non-null assertion.
        readFile()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked, because exactly one permission is requested.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("SA", "Granted = ${permissions[0]}")
            // Entries read earlier are skipped by the membership check in readFile, so a second
            // read adds only new ones.
            readFile()
        }
    }

    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    private fun readFile() {
        val sdcard: File = Environment.getExternalStorageDirectory()
        val file = File(sdcard, "log.log")

        var br: BufferedReader? = null
        try {
            br = BufferedReader(FileReader(file))
            var line: String? = br.readLine()
            val gson = GsonBuilder()
                .setLenient()
                .create()
            while (line != null) {
                // min keeps subSequence in range on lines shorter than 20 characters.
                Log.d("MA", "startsWith " + line.subSequence(0, min(line.length, 20)))
                if (line.startsWith("\"[{")) {
                    // The line holds an escaped JSON array; unescape it and wrap it as {"logs": [...]}.
                    line = line.replace("INFO:root:\"", "{\"logs\":")
                    // A backslash pair followed by a quote is parked in a placeholder so the next
                    // step, which strips every backslash, cannot lose it. It is restored as
                    // backslash-quote, so the text stays an escaped quote inside the JSON string.
                    line = line.replace("\\\\\"", "{escapedQuote}")
                    line = line.replace("\\", "")
                    line = line.replace("{escapedQuote}", "\\\"")
                    // Drops the quote that closed the escaped string.
                    line = line.removeSuffix("\"")
                    // With no prefix replaced, the line still starts with the quote. For example
                    // "[{...}] becomes {"logs":[{...}]}.
                    if (!line.startsWith("{\"logs")) {
                        line = "{\"logs\":" + line.subSequence(1, line.length) + "}"
                    }
                    Log.d("MA", line)
                    // Lenient Gson tolerates small format slips; a line that still fails to parse is
                    // logged and skipped.
                    val logList = try {
                        gson.fromJson<LogList>(line, LogList::class.java)
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        LogList(emptyList())
                    }
                    // This loop reads the local parse result, which shadows the activity's
                    // logList.
                    for (log in logList.logs) {
                        // Each entry needs a non-null body and address. The stripped backslash
                        // leaves u0027 where an apostrophe was escaped.
                        log.body = log.body!!.replace("u0027", "'")
                        // Membership uses LogEntry.equals: bodies under ten characters match by
                        // id, longer ones by text.
                        if (log in this.logList) {
                            continue
                        }
                        // Taking the last ten characters puts +441234567890 and 01234567890 in the
                        // same group, 1234567890.
                        if (!logIdList.contains(log.address!!.takeLast(10))) logIdList.add(
                            log.address!!.takeLast(
                                10
                            )
                        )
                        this.logList.add(log)
                        Log.d("MA", "msg = $log")
                    }
                }
                line = br.readLine()
            }
            // The page count is set only after the whole file is parsed, and notifyDataSetChanged
            // makes the pager pick it up.
            sectionsPagerAdapter!!.pageCount = logIdList.size
            sectionsPagerAdapter!!.notifyDataSetChanged();
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            br?.close()
        }
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {
        var pageCount = 0

        /**
         * Page position is the logIdList index; the section number passed on is one-based.
         */
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1, logIdList[position])
        }

        /**
         * This returns pageCount rather than logIdList.size, so it stays zero until readFile
         * finishes.
         */
        override fun getCount(): Int {
            return pageCount
        }

        override fun getPageTitle(position: Int): CharSequence {
            return logIdList[position]
        }
    }

    class PlaceholderFragment : Fragment() {
        private lateinit var logId: String
        private lateinit var logList: List<LogEntry>
        private lateinit var container: LinearLayout
        private lateinit var parentActivity: MainActivity


        /**
         * The host must be MainActivity, or the cast throws.
         */
        override fun onAttach(context: Context?) {
            super.onAttach(context)
            parentActivity = context as MainActivity
            logList = parentActivity.logList
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            arguments?.let {
                // The section number is read and discarded.
                it.getInt(ARG_SECTION_NUMBER)
                logId = it.getString(ARG_LOG_ID)
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_log_view, container, false)
            // Kept for showLogs, which adds rows to it.
            this.container = rootView.findViewById(R.id.container)
            return rootView
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // showLogs runs here because it needs the container found in onCreateView.
            showLogs()
        }

        /**
         * Any dir other than "in", null included, gets the right-aligned layout.
         */
        private fun showLogs() {
            for (msg in logList) {
                if (msg.address!!.takeLast(10) == logId.takeLast(10)) {
                    val textContainer: View
                    if (msg.dir == "in")
                        textContainer =
                            layoutInflater.inflate(R.layout.left_aligned_text, container, false)
                    else
                        textContainer =
                            layoutInflater.inflate(R.layout.right_aligned_text, container, false)
                    val addressTextView = textContainer.findViewById<TextView>(R.id.tv1)
                    addressTextView.text = msg.address
                    val dateTextView = textContainer.findViewById<TextView>(R.id.tv2)
                    dateTextView.text = msg.time
                    val messageTextView = textContainer.findViewById<TextView>(R.id.tv3)
                    messageTextView.text = msg.body
                    container.addView(textContainer)
                }
            }
        }

        companion object {

            private const val ARG_SECTION_NUMBER = "section_number"

            private const val ARG_LOG_ID = "LOG_ID"

            fun newInstance(sectionNumber: Int, logId: String): PlaceholderFragment {
                // Arguments go in a Bundle, which the fragment reads back in onCreate.
                return PlaceholderFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_SECTION_NUMBER, sectionNumber)
                        putString(ARG_LOG_ID, logId)
                    }
                }
            }
        }
    }
}
