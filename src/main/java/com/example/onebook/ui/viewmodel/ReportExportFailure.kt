/*
 * Reports a failed export to the callback as false plus an error text.
 */
package com.example.onebook.ui.viewmodel

fun reportExportFailure(
                    onResult: (Boolean, String) -> Unit,
                    e: Exception
                ) {
                    // Falls back to a fixed text when the exception carries no message.
                    onResult(false, e.message ?: "Unknown error")
                }
