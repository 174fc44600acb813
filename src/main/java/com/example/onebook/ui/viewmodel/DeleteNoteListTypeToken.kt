/*
 * Keeps the generic type List<UserNote> available at runtime for Gson decoding.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.model.UserNote
import com.google.gson.reflect.TypeToken

class DeleteNoteListTypeToken : TypeToken<List<UserNote>>()
