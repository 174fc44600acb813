package com.example.onebook.ui.screens

/** No-op default action for BulletPageTag. */
private object BulletPageTagAction : () -> Unit {

    /**
     * The empty body is on purpose: invoking this default has no effect.
     */
    override fun invoke() {}
}
