/*
 * A message-only IOException subtype that catch blocks can tell apart from AuthException by type.
 */
package com.example.onebook.data.remote

import java.io.IOException

class RateLimitException(message: String) : IOException(message)
