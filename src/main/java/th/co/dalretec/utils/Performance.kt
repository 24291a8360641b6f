/*
 * Reads device resource levels (CPU frequency load, battery charge, memory and cache-directory
 * free space) and turns them into integer percentages, megabytes or threshold flags. Every
 * function is a stateless companion member that queries CpuInfo, the sticky battery broadcast or
 * ActivityManager afresh on each call, so the functions can be called in any order. The is-low
 * checks compare a freshly computed figure against a threshold that defaults to a Default
 * constant, while the Available functions return the raw number.
 */
package th.co.dalretec.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlin.math.roundToInt
import th.co.dalretec.constants.Default

class Performance {
    companion object {

        /**
         * Load is the sum of current core frequencies times 100, integer-divided by the sum of
         * core maximums; e.g. two cores at 1000 and 500 with max 2000 each give 1500*100/4000 =
         * 37. Any exception, including division by zero when the maximums sum to 0, makes this
         * return true.
         */
        fun isLowCpu(lowCpu: Double = Default.DEFAULT_LOW_CPU): Boolean {
            try {
                val countCpu = CpuInfo.getNumberOfCores()
                var cpuInfoMaxFreq = 0
                var takeCurrentCpuFreq = 0
                for (it in 0 until countCpu) {
                    cpuInfoMaxFreq += CpuInfo.getMinMaxFreq(it).second.toInt()
                    takeCurrentCpuFreq += CpuInfo.getCurrentFreq(it).toInt()
                }

                val cpuUsage = (takeCurrentCpuFreq * 100) / cpuInfoMaxFreq

                if (cpuUsage > lowCpu) {
                    return true
                }
                return false
            } catch (e: Exception) {
                return true
            }

        }

        /**
         * Same calculation as isLowCpu, returning the percentage itself, or 0 on any exception.
         */
        fun cpuAvailable(): Int {
            return try {
                val countCpu = CpuInfo.getNumberOfCores()
                var cpuInfoMaxFreq = 0
                var takeCurrentCpuFreq = 0
                for (it in 0 until countCpu) {
                    cpuInfoMaxFreq += CpuInfo.getMinMaxFreq(it).second.toInt()
                    takeCurrentCpuFreq += CpuInfo.getCurrentFreq(it).toInt()
                }

                val cpuUsage = (takeCurrentCpuFreq * 100) / cpuInfoMaxFreq

                cpuUsage
            } catch (e: Exception) {
                0
            }

        }


        fun batteryAvailable(context: Context): Int {
            val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // A null receiver only fetches the last sticky battery broadcast without registering
            // anything.
            val batteryStatus: Intent? = context.registerReceiver(null, iFilter)

            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

            // With no broadcast, level and scale are both -1, so the ratio is 1.0 and the result
            // is 100.
            val batteryPct: Float = level / scale.toFloat()
            return (batteryPct * 100).toInt()
        }

        fun isLowBattery(context: Context, lowBattery: Double = Default.DEFAULT_LOW_BATTERY): Boolean {
            val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val batteryStatus: Intent? = context.registerReceiver(null, iFilter)

            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

            val batteryPct: Float = level / scale.toFloat()
            val batteryAvail = (batteryPct * 100).toDouble()

            // The comparison is strict, so a level exactly equal to the threshold does not count
            // as low.
            if (batteryAvail < lowBattery) {
                return true
            }
            return false
        }

        fun isLowMemory(context: Context, lowMemory: Double = Default.DEFAULT_LOW_MEMORY): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)

            // The figure compared is the rounded share in use: 1.5 GB free of 4 GB rounds to 38
            // available, so 62 is tested against lowMemory, and when it is not above it the
            // system's own lowMemory flag decides.
            val percentAvail = 100.0 - (100.0 * (memoryInfo.availMem / memoryInfo.totalMem.toDouble())).roundToInt()

            if (percentAvail > lowMemory) {
                return true
            }

            return memoryInfo.lowMemory
        }

        fun memoryAvailable(context: Context): Int {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()

            activityManager.getMemoryInfo(memoryInfo)

            // e.g. 1.5 GB free of 4 GB gives 38
            val percentAvail = (100.0 * (memoryInfo.availMem / memoryInfo.totalMem.toDouble())).roundToInt()

            return percentAvail

        }

        @SuppressLint("UsableSpace")
        fun storageAvailable(context: Context): Int {
            // Usable bytes in the app cache directory, converted to rounded megabytes.
            return context.cacheDir.let { currentSpaceLeft ->
                bytesToHuman(currentSpaceLeft.usableSpace)
            }
        }

        // Converts a byte count to whole megabytes
        private fun bytesToHuman(size: Long): Int {
            val Kb = (1 * 1024).toLong()
            val Mb = Kb * 1024
            return (size.toDouble() / Mb).roundToInt()
        }

    }
}
