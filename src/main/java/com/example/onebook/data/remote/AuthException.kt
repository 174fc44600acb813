/*
 * A message-only IOException subtype, so any catch of IOException also catches it.
 */
package com.example.onebook.data.remote

import java.io.IOException

class AuthException(message: String) : IOException(message)
