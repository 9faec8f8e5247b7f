// Stands in for the phone's launcher: Robolectric, the app's host here, starts MainActivity over the
// Health Connect stand-in with a few sample records, and the screen is printed.
package com.wellelor.stubs

import android.app.Activity
import android.health.connect.datatypes.BodyFatRecord
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.NutritionRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Percentage
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.health.connect.client.permission.HealthPermission
import com.wellelor.MainActivity
import com.wellelor.categories
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        ShadowHealthConnectManager.install(
            weight(1), weight(40), bodyFat(2), steps(1), steps(3), exercise(4), nutrition(5),
        )
        // Permissions are granted here directly, with no request shown to anyone, unlike Health
        // Connect on a phone, where the user grants each read permission; only the weight, steps
        // and exercise keys are passed, while body fat and nutrition records are installed too.
        ShadowHealthConnectManager.grant(*permissions("weight", "steps", "exercise"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(activity)
        views(activity).forEach { println(show(it)) }
    }

    companion object {
        private var ids = 0

        private fun show(view: TextView) = when (view) {
            is EditText -> "<${view.hint}>"
            is Button -> "[${view.text}]" + if (view.isEnabled) "" else " (недоступно)"
            else -> view.text.toString()
        }

        private fun at(daysAgo: Long): Instant = Instant.now().minus(daysAgo, ChronoUnit.DAYS)

        private fun metadata() = Metadata.Builder().setId("record-${++ids}")
            .setDataOrigin(DataOrigin.Builder().setPackageName("com.example.scale").build()).build()

        fun weight(daysAgo: Long): Record = WeightRecord.Builder(metadata(), at(daysAgo), Mass.fromGrams(72_500.0)).build()

        fun bodyFat(daysAgo: Long): Record = BodyFatRecord.Builder(metadata(), at(daysAgo), Percentage.fromValue(21.5)).build()

        fun steps(daysAgo: Long): Record =
            StepsRecord.Builder(metadata(), at(daysAgo), at(daysAgo).plusSeconds(3600), 4200).build()

        fun exercise(daysAgo: Long): Record =
            ExerciseSessionRecord.Builder(metadata(), at(daysAgo), at(daysAgo).plusSeconds(1800), 8).build()

        fun nutrition(daysAgo: Long): Record =
            NutritionRecord.Builder(metadata(), at(daysAgo), at(daysAgo).plusSeconds(900)).setMealName("Обед").build()

        /** The read permissions of these categories of Collector.kt. */
        fun permissions(vararg keys: String) =
            keys.map { HealthPermission.getReadPermission(categories.getValue(it).second) }.toTypedArray()

        /** Every text, button and field of the screen, top to bottom. */
        fun views(activity: Activity): List<TextView> {
            val found = mutableListOf<TextView>()
            fun walk(view: View) {
                if (view is TextView) found += view
                if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
            }
            walk(activity.findViewById<View>(android.R.id.content)!!)
            return found
        }

        /** Runs the main looper until the screen's background work has ended. */
        fun settle(activity: Activity) {
            val busy = MainActivity::class.java.getDeclaredField("busy").apply { isAccessible = true }
            repeat(3000) {
                shadowOf(Looper.getMainLooper()).idle()
                if (!busy.getBoolean(activity)) return
                Thread.sleep(10)
            }
            error("The screen's work did not end")
        }
    }
}
