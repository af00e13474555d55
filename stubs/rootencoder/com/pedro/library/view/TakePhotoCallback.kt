/*
 * Stand-in for RootEncoder's TakePhotoCallback: receives the bitmap of a taken photo.
 */
package com.pedro.library.view

import android.graphics.Bitmap

fun interface TakePhotoCallback {
    fun onTakePhoto(bitmap: Bitmap?)
}
