/*
 * Downloads a URL into a file on a background thread and reports the outcome through a listener.
 * doInBackground picks the target directory, streams the response to disk and returns one string
 * that encodes the outcome. That string is the saved path on success, an empty string when it
 * stops on cancellation, or the exception text on failure. onPostExecute tells success from
 * failure by comparing that string with the expected path. onCancelled passes the string on to
 * onStop.
 */
package com.github.shadowsocks.wpdnjs.util

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class CommDownload(private val context: Context, private val fileUrl: String, private val commDownLoaderListener: CommDownLoaderListener,
                   private var filePath: String?, private val fileName: String) : AsyncTask<String, Int, String>() {

    /**
     * Runs off the main thread, and the string parameters are never read.
     */
    override fun doInBackground(vararg strings: String): String {
        if (TextUtils.isEmpty(filePath)) {
            // The field is reassigned rather than a local, so onPostExecute rebuilds the same path
            // for its comparison. Example: with filesDir /data/x/files and fileName a.zip, success
            // returns /data/x/files/a.zip, which matches.
            filePath = context.filesDir.toString()
        }
        val filePathFile = File(filePath!!)
        if (!filePathFile.exists()) {
            filePathFile.mkdirs()
        }
        val downFilePath = filePath + File.separator + fileName

        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var fos: FileOutputStream? = null
        try {
            val url = URL(fileUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.contentLength
            val data = ByteArray(1024)
            var size = 0
            var downloadedSize = 0
            inputStream = connection.inputStream
            val outputFile = File(downFilePath)
            fos = FileOutputStream(outputFile)
            while (true) {
                // Cancellation is checked after each read of up to 1024 bytes, so the chunk just
                // read is dropped along with the file.
                size = inputStream.read(data)
                if (isCancelled) {
                    inputStream.close()
                    // A cancelled download leaves no partial file behind.
                    fos.close()
                    outputFile.delete()
                    return ""
                }
                // End of stream reached
                if (size == -1) {
                    break
                }

                downloadedSize += size
                fos.write(data, 0, size)

            }
            fos.flush()
            fos.close()
            inputStream.close()
            return downFilePath

        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception ends the download and its text becomes the result, including one from
            // opening the connection or creating the file.
            return e.toString()
        } finally {
            // The streams and the connection are released however the download ends.
            fos?.close()
            inputStream?.close()
            connection?.disconnect()
        }

    }

    override fun onPostExecute(s: String) {
        super.onPostExecute(s)
        // Success returns the saved file's path; a failure returns the exception text.
        if (s != filePath + File.separator + fileName) {
            commDownLoaderListener.onFail(s)
        } else {
            commDownLoaderListener.onSuccess(s)
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel was requested, so onStop receives
     * whatever doInBackground returned.
     */
    override fun onCancelled(s: String) {
        super.onCancelled(s)
        commDownLoaderListener.onStop(s)
    }

    interface CommDownLoaderListener {
        fun onSuccess(strFilePath: String)
        fun onFail(strReason: String)
        fun onStop(strReason: String)
    }


}
