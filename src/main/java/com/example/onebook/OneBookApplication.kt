package com.example.onebook

import android.app.Application

/**
 * The application the manifest names.
 */
class OneBookApplication : Application()
