/*
 * Hilt module giving the singleton component one shared OkHttpClient.
 */
package com.example.onebook.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient

// Provides the OkHttpClient that SiliconFlowService sends the AI requests with
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Reads may wait up to 120 seconds, four times the 30-second connect and write limits, leaving
     * time for a slow model reply.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
}
