/*
 * Stands in as an ActivityResultRegistryOwner for Compose tests whose launchers must return a
 * fixed result without starting any activity. Each launch appends its input to inputs and at once
 * dispatches result for that launch's request code.
 */
package com.example.onebook.ui

import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat

/** An activity result registry that answers every launch with [result] and keeps the inputs. */
internal class AnsweringRegistry(private val result: Any?) : ActivityResultRegistryOwner {
    val inputs = mutableListOf<Any?>()
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            inputs += input
            dispatchResult(requestCode, result)
        }
    }
}
