package casa.keys.sovlogs

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import kotlin.math.roundToLong
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class SovLog(
    var logDir: File,
    var numberOfDaysToKeep: Int,
    enabled: Boolean = false
) {
    var fileWriter: FileWriter? = null
    var currentLogFile: File? = null

    val supervisorJob: CompletableJob by lazy { SupervisorJob() }
    val coroutineScope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.IO + supervisorJob)
    }

    private val errorStack = LinkedList<ErrorLogEntry>()

    init {
        logDir.mkdirs()
        deleteOldLogs()
    }

    var enabled = enabled
        set(value) {
            // Turning logging on opens the file at once rather than on the first log call.
            field = value
            if(value) {
                setupIfNeeded()
            }
        }

    private var counter = 0

    /**
     * Logging function. Errors are always retained for a later export; when enabled, the entry
     * is written to the current log file on the IO dispatcher.
     *
     * @param logLevel The 'level' of the logging event signifies the importance of the message.
     * @param message The log message.
     * @return The length of the written entry, or a negative value if nothing was written;
     * null if file logging is off.
     */
    fun log(logLevel: LogLevel, message: String) : Deferred<Long>? {
        if(logLevel == LogLevel.ERROR || logLevel == LogLevel.FATAL) {
            // Add this message to the error stack. Only the last <= MAX_ERRORS_RETAINED are kept.
            errorStack.push(ErrorLogEntry(logLevel, Date(), message))
            // push adds at the head, so pollLast drops the oldest error and the newest
            // MAX_ERRORS_RETAINED remain.
            while(errorStack.size > MAX_ERRORS_RETAINED) {
                errorStack.pollLast()
            }
        }

        // A numberOfDaysToKeep of zero or less turns file logging off entirely, while errors are
        // still retained.
        if(enabled && numberOfDaysToKeep > 0) {
            setupIfNeeded()
            // Take the sequence number now, on the calling thread, so each entry keeps its own
            // value even though the write runs later.
            val counter = counter++
            return coroutineScope.async(Dispatchers.IO) {
                // Checked again because shutdown may clear enabled before this coroutine runs;
                // that case yields -3.
                if(enabled) {
                    try {
                        write(counter, logLevel, message)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        -2
                    }
                } else {
                    -3
                }
            }
        }
        return null
    }

    private fun setupIfNeeded() {

        // Open today's log file on first use.
        synchronized(SovLog::class) {
            if(currentLogFile == null || fileWriter == null) {
                currentLogFile = File(logDir, createFileNameForDate(Date()))
                fileWriter = FileWriter(currentLogFile, true)
            }
        }

    }

    private fun write(counter: Int, logLevel: LogLevel, message: String, date: Date = Date()): Long {
        val fw = fileWriter
        return if(fw != null) {

            // Entry format: <timestamp>.<counter>:<level>:<message>

            val logEntry = "${
                synchronized(logEntryFormat) { logEntryFormat.format(date) }}.$counter:${
                logLevel.s}:$message"

            fw
                .appendLine(logEntry)
            fw.flush()
            logEntry.length.toLong()
        } else {
            -1
        }
    }

    fun deleteOldLogs() {
        // Delete files whose date is more than numberOfDaysToKeep days before today's.
        val now: Long = fileNameFormat.parse(fileNameFormat.format(Date())).time
        logDir
            .listFiles()
            .forEach {
                try {
                    // A name that does not start with a date makes parse throw, and the catch
                    // below keeps that file.
                    val then = fileNameFormat.parse(it.name).time
                    if(((now - then).toDouble() / TimeUnit.DAYS.toMillis(1)).roundToLong() > numberOfDaysToKeep) {
                        it.delete()
                    }
                } catch(e: Exception) {
                    e.printStackTrace()
                }
            }
    }

    private data class ErrorLogEntry(
        val logLevel: LogLevel,
        val date: Date,
        val message: String
    )

    enum class LogLevel(val s: String) {
        VERBOSE("V"), DEBUG("D"),
        INFO("I"), WARN("W"),
        ERROR("E"), FATAL("F")
    }

    fun exportLogs(outputFile: File){

        // Write error stack before packaging.
        setupIfNeeded()
        errorStack.onEach { write(-1, it.logLevel, it.message, it.date) }
        errorStack.clear()

        pack(logDir, outputFile)

    }

    fun shutdown() : Deferred<Long> {
        enabled = false
        return coroutineScope.async(Dispatchers.IO) {
            // Counted before the deletion below, so this is the number of files removed.
            val numLogFiles = logDir.listFiles().size
            // Clearing both makes setupIfNeeded open a fresh file when logging is enabled again.
            runCatching { fileWriter?.close() }
            fileWriter = null
            currentLogFile = null
            logDir.listFiles().onEach {
                it.delete()
            }
            numLogFiles.toLong()
        }
    }

    companion object {

        const val MAX_ERRORS_RETAINED = 20

        fun createFileNameForDate(date: Date) = "${fileNameFormat.format(date)}.log"

        /**
         * Locale.US keeps the digits ASCII, so NUMBER_ONLY_RE leaves a number that toLong can
         * parse.
         */
        val fileNameFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val logEntryFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
        val NUMBER_ONLY_RE = "[^0-9]".toRegex()

        /**
         * Package (zip) all files of @param folder into @param zipFile.
         */
        fun pack(folder: File, zipFile: File) {
            zipFile.outputStream().use {
                fileOut -> ZipOutputStream(fileOut).use {
                    zip ->
                        folder.listFiles().forEach {
                            file ->
                                zip.putNextEntry(ZipEntry(file.name))
                                file.inputStream().use {
                                    fileInput -> fileInput.copyTo(zip)
                                }
                                zip.closeEntry()
                        }
                }
            }
        }
    }

}
