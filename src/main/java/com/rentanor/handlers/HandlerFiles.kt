/*
 * Stores, reads and manages text files under the app's private files directory, mostly as JSON
 * through Gson. All paths are taken relative to context.filesDir. Names with a "/" go through
 * plain java.io streams, and plain names go through the activity's openFileOutput and
 * openFileInput. writeFile(obj) serializes with Gson and hands the text to the private writer, and
 * readFile and readFileList load the text back and parse it. Each public method logs its outcome
 * under the "Files" tag and reports failure as false, an empty string or an empty list rather than
 * throwing.
 */
package com.rentanor.handlers

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class HandlerFiles(var context: Context, var activity: Activity) {

    /**
     * Rejects an empty name or empty data before touching the disk, then replaces any existing
     * content with dataStr. Returns true only once the writer has been closed without an
     * exception.
     */
    private fun writeFile(fileName: String, dataStr: String): Boolean {
        if (fileName == "") {
            Log.e("Files", "Empty file name.")
            return false
        }

        if (dataStr == "") {
            Log.e("Files", "Empty data string.")
            return false
        }

        // For "orders/list.json" this creates only filesDir/orders; a deeper path such as
        // "a/b/c.json" does not get a/b created, and the write then fails.
        if (fileName.contains("/")){
            File(context.filesDir, fileName.split("/").first()).apply {
                if (!exists()) {
                    mkdir()
                }
            }
        }

        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            file.createNewFile()
        }

        try {
            // openFileOutput accepts only a bare file name, so nested paths are written through
            // the File's own stream; both ways truncate the file before writing.
            val fileOut = if (fileName.contains("/")) {
                file.outputStream()
            } else {
                activity.openFileOutput(fileName, Context.MODE_PRIVATE)
            }
            val outputWriter = OutputStreamWriter(fileOut)
            outputWriter.write(dataStr)
            outputWriter.close()

            Log.d("Files", "$fileName write successful. - $dataStr")
            return true
        } catch (e: Exception) {
            Log.e("Files", "Empty file name.")
            return false
        }
    }

    /**
     * Gson turns obj into JSON text first, so an empty list still writes "[]" and passes the
     * empty-data check.
     */
    fun writeFile(fileName: String, obj: Any): Boolean {
        val objStr = Gson().toJson(obj)
        return writeFile(fileName, objStr)
    }

    /**
     * Truncates an existing file to zero length instead of removing it. A file that does not exist
     * is reported as false and is not created.
     */
    fun clearFile(fileName: String): Boolean {
        if (fileName == "") {
            Log.e("Files", "Empty file name.")
            return false
        }

        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            Log.e("Files", "$fileName does not exists.")
            return false
        }

        try {
            val fileOut = activity.openFileOutput(fileName, Context.MODE_PRIVATE)
            val outputWriter = OutputStreamWriter(fileOut)
            outputWriter.write("")
            outputWriter.close()
            Log.d("Files", "$fileName clear successful.")
            return true
        } catch (e: Exception) {
            Log.e("Files", e.message.toString())
            return false
        }
    }

    fun deleteFile(fileName: String): Boolean {
        if (fileName == "") {
            Log.e("Files", "Empty file name.")
            return false
        }

        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            Log.e("Files", "$fileName does not exists.")
            return false
        }

        try {
            // File.delete removes a directory only when it is empty, so a non-empty folder name
            // returns false here.
            val delete = file.delete()
            if (delete) {
                Log.d("Files", "$fileName delete successful.")
            } else {
                Log.e("Files", "$fileName delete failed.")
            }
            return delete
        } catch (e: Exception) {
            Log.e("Files", e.message.toString())
            return false
        }
    }

    /**
     * Returns the whole file content, or "" when the name is empty, the file is missing or reading
     * throws, so callers cannot tell an empty file from a failed read.
     */
    private fun readFile(fileName: String): String {
        var dataStr = ""
        if (fileName == "") {
            Log.e("Files", "Empty data string.")
        } else {
            val file = File(context.filesDir, fileName)
            if (!file.exists()) {
                Log.e("Files", "$fileName does not exists.")
            } else {
                try {
                    val fileInputStream = if (fileName.contains("/")) {
                        file.inputStream()
                    } else {
                        activity.openFileInput(fileName)
                    }
                    val inputStreamReader = InputStreamReader(fileInputStream)
                    val bufferedReader = BufferedReader(inputStreamReader)
                    val stringBuilder: StringBuilder = StringBuilder()
                    var text: String? = null
                    // readLine strips the line breaks, so the lines are joined without them; this
                    // is harmless for JSON but changes multi-line text.
                    while ({ text = bufferedReader.readLine(); text }() != null) {
                        stringBuilder.append(text)
                    }
                    dataStr = stringBuilder.toString()
                    Log.d("Files", "$fileName read successful. - $dataStr")
                } catch (e: Exception) {
                    Log.e("Files", e.message.toString())
                    dataStr = ""
                }
            }
        }
        return dataStr
    }

    fun <T> readFile(fileName: String, classType: Class<T>): T {
        val jsonString = readFile(fileName)
        return Gson().fromJson(jsonString, classType)
    }

    fun <T> readFileList(fileName: String, classType: Class<T>): ArrayList<T> {
        // The list's element type is lost to erasure at runtime, so the parameterized type tells
        // Gson to build ArrayList<classType> instead of a list of maps.
        val type = TypeToken.getParameterized(ArrayList::class.java, classType).type
        val jsonString = readFile(fileName)
        // A missing or empty file gives an empty list, as Gson returns null for "".
        return Gson().fromJson(jsonString, type) ?: arrayListOf()
    }

    /**
     * Returns true whenever the source exists, because the result of renameTo is not checked.
     */
    fun renameFile(fileName: String, newFileName: String): Boolean {
        val file = File(context.filesDir, fileName)
        val newFile = File(context.filesDir, newFileName)
        return if (file.exists()) {
            file.renameTo(newFile)
            Log.d("Files", "$fileName renamed successful to $newFileName")
            true
        } else {
            Log.e("Files", "$fileName does not exists.")
            false
        }
    }

    fun checkFileSize(fileName: String): String {
        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            Log.e("Files", "$fileName does not exists.")
            return ""
        } else {
            // Integer division rounds down, so a 2047-byte file reports "1KB" and anything under
            // 1024 bytes reports "0KB".
            val fileSize: Int = (file.length() / 1024).toInt()
            Log.d("Files", "$fileName has ${fileSize}KB")
            return "${fileSize}KB"
        }
    }

    fun checkFileExists(filename: String): Boolean {
        if (filename == "") {
            return false
        } else {
            val file = File(context.filesDir, filename)
            return file.exists()
        }
    }

    /**
     * Returns only the bare names one level deep, not full paths. A missing path, or a path that
     * is a regular file (listFiles gives null), yields an empty list, and an empty filepath lists
     * filesDir itself.
     */
    fun listFiles(filepath: String): ArrayList<String> {
        val fileArr = arrayListOf<String>()

        File(context.filesDir, filepath).apply {
            if (exists()) {
                listFiles()?.let { files ->
                    if (files.isNotEmpty()) {
                        files.forEach { file ->
                            fileArr.add(file.name)
                        }
                    }
                }
            }
        }

        return fileArr
    }
}
