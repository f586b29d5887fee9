/*
 * Checks SovLog on files in a temporary directory. The tests cover writing and the enabled switch,
 * the zip export, the deletion of old day files when a SovLog is made, and the cap on retained
 * errors. Each test writes to its own subdirectory, so their files never mix.
 */
package casa.keys.sovlogs

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The log file behind "send logs" in Settings: what is written, what is retained, what is exported. */
class SovLogTest {
    /**
     * JUnit 4 makes a new instance for each test, so each test gets a fresh temporary directory.
     */
    private val dir: File = Files.createTempDirectory("sovlog").toFile()

    @Test
    fun writesEntriesAndExportsThemWithRetainedErrors() = runBlocking {
        val log = SovLog(File(dir, "logs"), numberOfDaysToKeep = 3, enabled = true)
        // Awaiting the returned handle ensures the line is written before logging is switched off.
        log.log(SovLog.LogLevel.INFO, "hello")!!.await()
        log.enabled = false
        // While disabled, log returns null, yet the export below still holds this error after the
        // written line.
        assertNull(log.log(SovLog.LogLevel.ERROR, "boom"))

        val zip = File(dir, "out.zip")
        log.exportLogs(zip)
        ZipFile(zip).use { z ->
            val entries = z.entries().toList()
            assertEquals(listOf(SovLog.createFileNameForDate(java.util.Date())), entries.map { it.name })
            val lines = z.getInputStream(entries[0]).bufferedReader().readLines()
            assertTrue(lines[0], lines[0].endsWith(".0:I:hello"))
            assertTrue(lines[1], lines[1].endsWith(".-1:E:boom"))
        }
    }

    @Test
    fun deletesOnlyLogsOlderThanTheDaysKept() {
        val logs = File(dir, "logs3").apply { mkdirs() }
        val day = 24 * 60 * 60 * 1000L
        // across a month's end: their dates' digits differ by far more than their days
        val kept = File(logs, SovLog.createFileNameForDate(java.util.Date(System.currentTimeMillis() - 32 * day))).apply { createNewFile() }
        val old = File(logs, SovLog.createFileNameForDate(java.util.Date(System.currentTimeMillis() - 41 * day))).apply { createNewFile() }
        // Constructing SovLog is enough to run the cleanup: 32 days old is within the 40 days
        // kept, and 41 is not.
        SovLog(logs, numberOfDaysToKeep = 40)
        assertTrue(kept.exists())
        assertFalse(old.exists())
    }

    @Test
    fun keepsOnlyTheNewestErrors() = runBlocking {
        val log = SovLog(File(dir, "logs2"), numberOfDaysToKeep = 0)
        log.enabled = true  // opens today's file; at 0 days nothing else is written to it
        repeat(SovLog.MAX_ERRORS_RETAINED + 5) { assertNull(log.log(SovLog.LogLevel.ERROR, "e$it")) }
        val zip = File(dir, "out2.zip")
        log.exportLogs(zip)
        ZipFile(zip).use { z ->
            val errors = z.getInputStream(z.entries().nextElement()).bufferedReader().readLines()
                .map { it.substringAfter(":E:") }
            // Twenty-five errors, e0 to e24, went in, and the export lists the newest 20 newest
            // first. This holds only while MAX_ERRORS_RETAINED is 20.
            assertEquals((24 downTo 5).map { "e$it" }, errors)
        }
    }
}
