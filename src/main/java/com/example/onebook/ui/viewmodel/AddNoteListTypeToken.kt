/*
 * Captures the generic type List<UserNote> so Gson can decode note lists.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.model.UserNote
import com.google.gson.reflect.TypeToken

class AddNoteListTypeToken : TypeToken<List<UserNote>>()
