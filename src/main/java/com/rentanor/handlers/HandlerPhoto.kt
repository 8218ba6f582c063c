/*
 * Saves, loads, transforms and deletes JPEG images kept in the app's private "imageDir" directory,
 * which getDir creates when it is missing. Every method that takes a picture name appends ".jpg"
 * itself, so callers pass the bare name. Camera or gallery images come in through rotateImage,
 * which applies EXIF orientation and downsamples, and are then resized or turned into thumbnails.
 * saveFile stores them on disk, and the Base64 helpers turn them into text and back. Saving and
 * Base64 encoding both use JPEG quality 50, so each round trip loses some detail.
 */
package com.rentanor.handlers

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class HandlerPhoto(var ctx: Context, var activity: Activity) {

    /**
     * Never overwrites: when a file with that name already exists, nothing is written and false is
     * returned. True means the bitmap was compressed and the stream closed without an IOException.
     */
    fun saveFile(b: Bitmap, picName: String): Boolean {
        var state: Boolean = false
        val cw = ContextWrapper(ctx)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        Log.d("DIR", directory.absolutePath.toString())
        val file = File(directory, picName + ".jpg")
        if (!file.exists()) {
            Log.d("path", file.toString())
            var fos: FileOutputStream?
            try {
                fos = FileOutputStream(file)
                b.compress(Bitmap.CompressFormat.JPEG, 50, fos)
                fos.flush()
                fos.close()
                state = true
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return state
    }

    /**
     * Reads the EXIF orientation from one stream, then decodes the pixels from a second stream
     * opened on the same Uri. A Uri the resolver cannot open makes the !! throw.
     */
    fun rotateImage(imageUri: Uri): Bitmap {
        val inputStream = ctx.contentResolver.openInputStream(imageUri)!!
        val exif = ExifInterface(inputStream)
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )

        val angle = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

        val matrix = Matrix().apply {
            postRotate(angle.toFloat())
        }

        val options = BitmapFactory.Options().apply {
            // Each side is cut in half, so a 4000x3000 photo decodes to about 2000x1500 pixels, a
            // quarter of the memory.
            inSampleSize = 2
        }
        val bmp = BitmapFactory.decodeStream(ctx.contentResolver.openInputStream(imageUri), null, options)!!
        // Applying the rotation matrix swaps the sides for 90 and 270 degrees, so a 2000x1500
        // decode tagged ROTATE_90 comes back as 1500x2000.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
    }

    fun generateThumbnail(bitmap: Bitmap): Bitmap {
        // Always 450x450 regardless of the source's shape, so non-square images are stretched;
        // filtering is off, which is faster but rougher.
        return Bitmap.createScaledBitmap(bitmap, 450, 450, false)
    }

    fun checkFileExist(picName: String?): Boolean {
        val cw = ContextWrapper(ctx)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val file = File(directory, picName + ".jpg")
        return file.exists()
    }

    fun getImage(picName: String?): File {
        val cw = ContextWrapper(ctx)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val file = File(directory, picName + ".jpg")
        Log.d("path", file.toString())
        return file
    }

    fun getImageAsBitmap(picName: String?): Bitmap? {
        var b: Bitmap? = null
        val cw = ContextWrapper(ctx)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val file = File(directory, picName + ".jpg")
        if (file.exists()) {
            Log.d("path", file.toString())
            val path = file.path
            b = BitmapFactory.decodeFile(path)
        }
        return b
    }

    fun getBytesFromBitmap(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
        return stream.toByteArray()
    }

    /**
     * NO_WRAP keeps the Base64 text on a single line, and the JPEG step means decoding it gives a
     * similar image, not the same pixels.
     */
    fun convertBitmapToString(bitmap: Bitmap): String {
        return Base64.encodeToString(
            getBytesFromBitmap(bitmap),
            Base64.NO_WRAP
        )
    }

    /**
     * decodeByteArray yields null when the bytes are not a decodable image.
     */
    fun convertStringToBitmap(base64: String): Bitmap? {
        val imageBytes = Base64.decode(base64, Base64.NO_WRAP)
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    fun removeImage(picName: String) {
        val cw = ContextWrapper(ctx)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        if (directory.isDirectory){
            File(directory, "${picName}.jpg").delete()
        }
    }

    fun removeImages(imageNames: ArrayList<String>){
        val cw = ContextWrapper(ctx)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        if (directory.isDirectory){
            for (imageName in imageNames){
                File(directory, "${imageName}.jpg").delete()
                Log.d("INFORMATION", "${imageName}.jpg deleted")
            }
        }
    }

    /**
     * Deletes every entry in imageDir; a subdirectory is removed only if it is already empty.
     */
    fun removeAllImages(){
        val cw = ContextWrapper(ctx)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        if (directory.isDirectory){
            directory.list()?.let {
                for (child in it){
                    File(directory, child).delete()
                }
            }
        }
    }

    // Image Compression
    fun compressImage(bitmap: Bitmap): Bitmap {
        val resizedBitmap: Bitmap

        val originWidth = bitmap.width
        val originHeight = bitmap.height

        // toInt truncates, so an 801x600 bitmap becomes 400x300.
        val desWidth = (originWidth * 0.5f).toInt()
        val desHeight = (originHeight * 0.5f).toInt()
        resizedBitmap = Bitmap.createScaledBitmap(bitmap, desWidth, desHeight, true)

        return resizedBitmap
    }

    // Image Size
    fun getImageSize(bitmap: Bitmap) : String{
        val stream = ByteArrayOutputStream()
        // Measures the size of a quality-100 JPEG encoding, not the size of any saved file; 1500
        // bytes reports "1KB" after integer division.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val imgByte = stream.toByteArray()
        // in kilo byte
        val size = imgByte.size/1024

        return "${size}KB"
    }

}
