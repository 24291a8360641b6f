/*
 * Reads CPU facts from Build, the Java runtime and sysfs files, returning a sentinel value instead
 * of throwing. The frequency readers open per-core cpufreq files, read the first line and divide
 * the kHz value by 1000 to give MHz, returning -1 on any failure. Temperature comes from thermal
 * zone 0 in millidegrees, divided by 1000.
 */
package th.co.dalretec.utils

import android.os.Build
import java.io.File
import java.io.FileFilter
import java.io.RandomAccessFile
import java.util.regex.Pattern

class CpuInfo {
    companion object {
        private const val CPU_INFO_DIR = "/sys/devices/system/cpu/"

        /**
         * Build.SUPPORTED_ABIS is ordered by preference, so index 0 is the device's preferred ABI.
         */
        fun getAbi(): String = Build.SUPPORTED_ABIS[0]

        // number of cores
        fun getNumberOfCores() = Runtime.getRuntime().availableProcessors()

        // cpu current Frequencies
        fun getCurrentFreq(coreNumber: Int): Long {
            // For core 2 this is /sys/devices/system/cpu/cpu2/cpufreq/scaling_cur_freq.
            val currentFreqPath = CPU_INFO_DIR + "cpu" + coreNumber + "/cpufreq/scaling_cur_freq"
            return try {
                RandomAccessFile(currentFreqPath, "r").use {
                    // Integer division truncates: 1804800 becomes 1804. A missing file, an empty
                    // read or non-numeric text returns -1.
                    it.readLine().toLong() / 1000
                }
            } catch (e: Exception) {
                -1
            }
        }

        // cpu Frequencies
        fun getMinMaxFreq(coreNumber: Int): Pair<Long, Long> {
            val minPath = CPU_INFO_DIR + "cpu" + coreNumber + "/cpufreq/cpuinfo_min_freq"
            val maxPath = CPU_INFO_DIR + "cpu" + coreNumber + "/cpufreq/cpuinfo_max_freq"
            // If either read fails, both values come back as -1, never a partial pair.
            return try {
                val min = RandomAccessFile(minPath, "r").use {
                    it.readLine().toLong() / 1000
                }
                val max = RandomAccessFile(maxPath, "r").use {
                    it.readLine().toLong() / 1000
                }
                Pair(min, max)
            } catch (e: Exception) {
                Pair(-1L, -1L)
            }
        }

        // For older devices
        private fun getNumCoresLegacy(): Int = try {
            val dir = File("/sys/devices/system/cpu/")
            val files =
                dir.listFiles(FileFilter { pathname -> Pattern.matches("cpu[0-9]+", pathname.name) })!!
            files.size
        } catch (e: Exception) {
            1
        }

        // cpu temperature
        fun getCpuTemperature(): Double {
            val tempPath = "sys/class/thermal/thermal_zone0/temp"
            return try {
                RandomAccessFile(tempPath, "r").use {
                    // A reading of 45000 gives 45.0; any failure gives -1.0.
                    it.readLine().toDouble() / 1000
                }
            } catch (e: Exception) {
                -1.0
            }
        }
    }
}
