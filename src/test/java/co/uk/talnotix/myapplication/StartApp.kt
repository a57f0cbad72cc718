package co.uk.talnotix.myapplication

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start, with Robolectric as its host: `mvn -q test -Dtest=StartApp -Dlog=path/to/log.log`.
 * Puts the named log where the app reads it, starts MainActivity, grants its permission request and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Without -Dlog nothing is copied, and the app reads whatever the storage already holds.
        // An existing file is overwritten.
        System.getProperty("log")?.let {
            File(it).copyTo(File(Environment.getExternalStorageDirectory(), "log.log"), true)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The permission dialog's answer.
        activity.onRequestPermissionsResult(
            1234, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        screen(activity).forEach(::println)
    }
}

/** Moves the pager through its pages and gives each page's title, then each of its rows. */
fun screen(activity: MainActivity): List<String> {
    val pager: ViewPager = activity.findViewById(R.id.pagerContainer)
    val lines = mutableListOf<String>()
    for (position in 0 until pager.adapter!!.count) {
        pager.setCurrentItem(position, false)
        // Runs the posted fragment work, so the page just selected has a fragment and view to look
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        lines.add("== ${pager.adapter!!.getPageTitle(position)}")
        // Relies on the tag FragmentPagerAdapter gives its fragments when item ids equal
        // positions. Any other tag gives null and the !! throws.
        val page = activity.supportFragmentManager
            .findFragmentByTag("android:switcher:${pager.id}:$position")!!.view!!
        val rows: LinearLayout = page.findViewById(R.id.container)
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i) as LinearLayout
            // Masking drops vertical bits, so START also reads as left. Any other horizontal
            // gravity, centred included, reads as right.
            val side = if (row.gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.LEFT) "left" else "right"
            val texts = listOf(R.id.tv1, R.id.tv2, R.id.tv3).map { row.findViewById<TextView>(it).text }
            lines.add("$side | " + texts.joinToString(" | "))
        }
    }
    return lines
}
