/*
 * Reports a finished export to the callback as true plus the written file's absolute path.
 */
package com.example.onebook.ui.viewmodel

import java.io.File

fun reportExportSuccess(
                    onResult: (Boolean, String) -> Unit,
                    file: File
                ) {
                    onResult(true, file.absolutePath)
                }
