/*
 * Builds the app-wide singleton Dagger component through ApplicationComponentManager, injects the
 * application's own fields from it, then starts diagnostics and the video parser. Injection has to
 * come first in onCreate because videoParser is lateinit and is read at the end of it.
 */
package com.example.onebook

import android.app.Application
import com.example.onebook.diagnostic.OneBookDiag
import com.example.onebook.utils.VideoParser
import dagger.hilt.android.HiltAndroidApp
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.internal.GeneratedComponentManagerHolder
import javax.inject.Inject

/**
 * The application the manifest names. It holds the Hilt component that Dagger generates from
 * OneBookApplication_HiltComponents and is injected through OneBookApplication_MembersInjector.
 */
@HiltAndroidApp
class OneBookApplication : Application(), GeneratedComponentManagerHolder {
    @Inject
    lateinit var videoParser: VideoParser

    /**
     * The lambda runs when generatedComponent() is first called, here during the injection in
     * onCreate; ApplicationContextModule supplies this application as the component's context.
     */
    private val componentManager = ApplicationComponentManager {
        DaggerOneBookApplication_HiltComponents_SingletonC.builder()
            .applicationContextModule(ApplicationContextModule(this))
            .build()
    }

    override fun componentManager() = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onCreate() {
        (generatedComponent() as OneBookApplication_GeneratedInjector).injectOneBookApplication(this)
        super.onCreate()
        OneBookDiag.init(this)
        // Reading videoParser before the injection line above would throw
        // UninitializedPropertyAccessException.
        videoParser.init()
    }
}
