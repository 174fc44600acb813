/*
 * Shows an AI lookup over the reader as a modal bottom sheet, in one of two modes chosen by the
 * launching intent: a single-word lookup, or an intensive reading of the surrounding sentence.
 * Both modes get the same Hilt ReaderViewModel and react to its flows. Word mode tags its request
 * with a key and accepts only events carrying that key. Intensive mode collects the sentence
 * analysis, settings and saved reading as state. The notes card and sentence card draw parts of an
 * intensive reading: notes with add, edit and delete, and the analysis result or its setup and
 * loading states. vocabularyToWordDefinition lets a saved vocabulary entry stand in for a fresh
 * word definition.
 */
package com.example.onebook.ui.folio

import android.os.Bundle
import androidx.activity.compose.setContent
import com.example.onebook.HiltActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.model.UserNote
import com.example.onebook.data.model.WordDefinition
import com.example.onebook.ui.viewmodel.ReaderViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import org.json.JSONArray
import org.json.JSONObject

/** The green of the lookup sheets' buttons, tags and progress. */
internal val BrandGreen = Color(0xFF4E7A38)

/**
 * Reads the lookup request from its intent and hosts the chosen sheet. Dismissing either sheet
 * finishes the activity.
 */
@AndroidEntryPoint
class AiLookupActivity : HiltActivity() {
    // Injection goes through the Hilt-generated injector for this activity; the cast requires
    // generatedComponent() to return that injector type.
    override fun inject() = (generatedComponent() as AiLookupActivity_GeneratedInjector).injectAiLookupActivity(this)


    // These are the mode values and the keys of two intent extras. The word, sentence, bookId and
    // chapterPath extras are read by literal keys instead.
    companion object {
        const val MODE_INTENSIVE = "intensive"
        const val MODE_WORD = "word"
        const val EXTRA_MODE = "mode"
        // A boolean extra that counts as false when it is absent.
        const val EXTRA_OPEN_SAVED_ONLY = "open_saved_only"
    }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both texts are trimmed, and a missing extra becomes an empty string, so a missing word
        // and a whitespace-only word are both caught by the blank check below.
        val word = intent.getStringExtra("word")?.trim().orEmpty()
        val sentence = intent.getStringExtra("sentence")?.trim().orEmpty()
        // -1 marks a missing book id; IntensiveReadingContent loads a book only for ids above
        // zero.
        val bookId = intent.getLongExtra("bookId", -1L)
        val chapterPath = intent.getStringExtra("chapterPath")
        // Any mode other than MODE_WORD falls through to intensive reading, including an unknown
        // string.
        val mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_INTENSIVE
        val openSavedOnly = intent.getBooleanExtra(EXTRA_OPEN_SAVED_ONLY, false)

        // With nothing selected there is nothing to look up, so the activity closes before any
        // content is set.
        if (word.isBlank()) {
            finish()
            return
        }

        // Both sheets receive finish() as onFinish, so closing a sheet ends the activity.
        setContent {
            if (mode == MODE_WORD) {
                WordLookupContent(
                    selectedText = word,
                    contextText = sentence,
                    onFinish = { finish() }
                )
            } else {
                IntensiveReadingContent(
                    selectedText = word,
                    contextText = sentence,
                    bookId = bookId,
                    chapterPath = chapterPath,
                    openSavedOnly = openSavedOnly,
                    onFinish = { finish() }
                )
            }
        }
    }

    // Looks up one word. It creates a request key, sends the analysis request, and fills three
    // local states from ViewModel events that carry that key. The states go to the inner sheet
    // content as MutableState objects, so the collectors here and that content read and write the
    // same values.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun WordLookupContent(
        selectedText: String,
        contextText: String,
        onFinish: () -> Unit
    ) {
        val viewModel: ReaderViewModel = hiltViewModel()
        // The key is remembered per selection and context, so recomposition keeps the same key
        // while a new selection gets a new time-based one. Events for other keys from the shared
        // ViewModel are ignored.
        val requestKey = remember(selectedText, contextText) { "folio-lookup-${System.currentTimeMillis()}" }
        // This stays a State and is passed down unwrapped, so the sheet content reads the current
        // value itself.
        val analyzingWordText = viewModel.analyzingWordText.collectAsState()
        val wordDefState = remember { mutableStateOf<WordDefinition?>(null) }
        val savedVocabState = remember { mutableStateOf<Vocabulary?>(null) }
        val errorMessageState = remember { mutableStateOf<String?>(null) }
        var wordDef by wordDefState
        var savedVocab by savedVocabState
        var errorMessage by errorMessageState
        // An empty context falls back to the word itself: the word "apple" with context "" is
        // analyzed with "apple" as its sentence.
        val displaySentence = contextText.ifBlank { selectedText }

        // The three collectors use the request key as their effect key, so they restart for a new
        // request and stop when the sheet leaves composition. They are declared ahead of the
        // effect that sends the request.
        LaunchedEffect(requestKey) {
            viewModel.analysisRequestKey
                .onEach { completedRequestKey ->
                    if (completedRequestKey == requestKey) {
                        // The key event serves only as a completion signal; the definition is read
                        // from a separate StateFlow when that event arrives.
                        wordDef = viewModel.analyzedWordDefinition.value
                        // A null result still replaces wordDef. When a saved entry exists, though,
                        // no error message is set.
                        if (wordDef == null && savedVocab == null) {
                            errorMessage = viewModel.analysisErrorMessage.value
                        }
                    }
                }
                .collect()
        }

        LaunchedEffect(requestKey) {
            viewModel.savedVocabulary
                .onEach { (completedRequestKey, existing) ->
                    if (completedRequestKey == requestKey) {
                        // A null entry is stored as well, but it leaves wordDef and errorMessage
                        // unchanged.
                        savedVocab = existing
                        // A saved entry is turned into a definition and clears any earlier
                        // error, so a word already in the vocabulary list still shows its content
                        // when analysis fails.
                        if (existing != null) {
                            wordDef = vocabularyToWordDefinition(existing)
                            errorMessage = null
                        }
                    }
                }
                .collect()
        }

        // Unlike the completion handler, this handler sets the error whether or not a saved entry
        // exists.
        LaunchedEffect(requestKey) {
            viewModel.analysisError
                .onEach { completedRequestKey ->
                    if (completedRequestKey == requestKey) {
                        errorMessage = viewModel.analysisErrorMessage.value
                    }
                }
                .collect()
        }

        // The request is sent once per request key. The ViewModel reports back through the flows
        // collected above, each event tagged with this key.
        LaunchedEffect(requestKey) {
            viewModel.analyzeWord(selectedText, displaySentence, requestKey)
        }
        // skipPartiallyExpanded makes the sheet open fully instead of stopping at half height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        // Swiping the sheet down or tapping outside it calls onFinish, which finishes the
        // activity.
        ModalBottomSheet(
            onDismissRequest = onFinish,
            sheetState = sheetState
        ) {
            // This call resolves to the overload that takes the ViewModel and the state holders,
            // not to this method. SectionTitleChip is passed in as a lambda because it is private
            // to the activity.
            WordLookupContent(
                selectedText = selectedText,
                viewModel = viewModel,
                analyzingWordState = analyzingWordText,
                savedVocabularyState = savedVocabState,
                wordDefinitionState = wordDefState,
                errorMessageState = errorMessageState,
                sentence = displaySentence,
                sectionTitleChip = { text, bgColor, contentColor -> SectionTitleChip(text, bgColor, contentColor) }
            )
        }
    }

    // Intensive reading of the sentence around the selection. It reads analysis progress, settings
    // and the current saved reading from the ViewModel as state, and parses that reading's notes
    // on every recomposition. It loads the book when the book is identified, then hands the
    // selection to loadSavedOrAnalyze.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun IntensiveReadingContent(
        selectedText: String,
        contextText: String,
        bookId: Long,
        chapterPath: String?,
        openSavedOnly: Boolean,
        onFinish: () -> Unit
    ) {
        val viewModel: ReaderViewModel = hiltViewModel()
        // These are passed on as State objects rather than values, so the sheet content reads
        // their current values itself.
        val analysis = viewModel.analyzingSentenceResult.collectAsState()
        val isAnalyzing = viewModel.isAnalyzingSentence.collectAsState()
        val readerSettings by viewModel.readerSettings.collectAsState()
        val currentIntensiveReading = viewModel.currentIntensiveReading.collectAsState()
        // The flag is handed to both loadSavedOrAnalyze and the sheet content; when it is true,
        // IntensiveSentenceCard shows its inserted-note tag.
        val savedByInsert = remember { mutableStateOf(false) }
        // Only a non-blank API key counts as ready; no other setting is checked here.
        val isAiConfigReady = readerSettings.aiApiKey.isNotBlank()
        // Saved notes are stored as a JSON array; unreadable data shows no notes, newest first otherwise.
        val notes = if (currentIntensiveReading.value == null) {
            emptyList<UserNote>()
        } else {
            try {
                // The null check above guarantees the !!. An entry missing id, content or
                // createdAt throws and empties the whole list, not just that entry. For example,
                // notes created at 100 and 200 are listed with 200 first.
                JSONArray(currentIntensiveReading.value!!.notesJson)
                    .let { array ->
                        (0 until array.length()).map { index ->
                            val value = array.getJSONObject(index)
                            UserNote(
                                id = value.getString("id"),
                                content = value.getString("content"),
                                createdAt = value.getLong("createdAt")
                            )
                        }
                    }
                    .sortedByDescending { it.createdAt }
            } catch (e: Exception) {
                emptyList<UserNote>()
            }
        }

        // The book and chapter load only for a positive book id and a non-blank chapter path;
        // saving a reading needs the chapter.
        LaunchedEffect(bookId, chapterPath) {
            if (bookId > 0L && !chapterPath.isNullOrBlank()) {
                loadBookIfKnown(bookId, viewModel, chapterPath)
            }
        }

        // This reruns when the API key becomes non-blank or the selection changes. A saved reading
        // is shown even with openSavedOnly set; only a new analysis is skipped then.
        LaunchedEffect(selectedText, contextText, isAiConfigReady, openSavedOnly) {
            loadSavedOrAnalyze(contextText, viewModel, selectedText, isAiConfigReady, openSavedOnly, savedByInsert)
        }

        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        // Dismissal clears the sentence analysis before finishing. The onFinish handed to the
        // sheet content is the bare callback, without that clearing step.
        ModalBottomSheet(
            onDismissRequest = {
                viewModel.clearSentenceAnalysis()
                onFinish()
            },
            sheetState = sheetState
        ) {
            IntensiveReadingSheetContent(
                contextText = contextText,
                selectedText = selectedText,
                notes = notes,
                openSavedOnly = openSavedOnly,
                isAiConfigReady = isAiConfigReady,
                analysis = analysis,
                isAnalyzing = isAnalyzing,
                currentIntensiveReading = currentIntensiveReading,
                savedByInsert = savedByInsert,
                viewModel = viewModel,
                onFinish = onFinish
            )
        }
    }

    // A small bold label on a rounded colored surface, with no shadow and no tonal tint.
    @Composable
    private fun SectionTitleChip(text: String, bgColor: Color, contentColor: Color) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = bgColor,
            shadowElevation = 0.dp,
            tonalElevation = 0.dp
        ) {
            Text(
                text = text,
                color = contentColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }
    }

}

/**
 * Lists the given notes in the order received, each with its time and with edit and delete
 * buttons, above an input row for a new note. The draft text belongs to this card alone; saving
 * passes the text to onSave as typed and then empties the field.
 */
@Composable
internal fun IntensiveReadingNotesCard(
    notes: List<UserNote>,
    onSave: (String) -> Unit,
    onDelete: (String) -> Unit,
    onEdit: (UserNote) -> Unit
) {
    // remember keeps the draft across recompositions but not across a configuration change.
    var draft by remember { mutableStateOf("") }

    Surface(
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFFF9F9FB),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "我的笔记",
                color = Color(0xFF7D7D7D),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp)
            )

            // No sorting happens here; the card shows the notes in the caller's order.
            notes.forEach { note ->
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 5.dp)
                ) {
                    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                        Text(
                            text = note.content,
                            color = Color(0xFF171717),
                            fontSize = 15.sp,
                            lineHeight = 22.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = SimpleDateFormat("MM/dd HH:mm", Locale.CHINA).format(Date(note.createdAt)),
                                color = Color(0xFF9D9D9D),
                                fontSize = 12.sp,
                                modifier = Modifier.weight(1f)
                            )
                            IconButton(onClick = { onEdit(note) }, content = FolioSheetSlots.editNoteIcon)
                            // DeleteNoteAction binds this note, so the button deletes by this
                            // note's id, while edit passes the whole note.
                            IconButton(onClick = DeleteNoteAction(onDelete, note), content = FolioSheetSlots.deleteNoteIcon)
                        }
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextField(
                    value = draft,
                    onValueChange = { draft = it },
                    placeholder = { Text("写下你的笔记...") },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        disabledContainerColor = Color.White,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent
                    ),
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 10.dp)
                )
                // Whitespace-only drafts are never saved. Any other text goes to onSave unchanged,
                // including surrounding spaces.
                Button(
                    onClick = {
                        val content = draft
                        if (content.isNotBlank()) {
                            onSave(content)
                            draft = ""
                        }
                    },
                    enabled = draft.isNotBlank(),
                    modifier = Modifier.height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BrandGreen,
                        contentColor = Color.White,
                        disabledContainerColor = BrandGreen.copy(alpha = 0.5f),
                        disabledContentColor = Color.White.copy(alpha = 0.8f)
                    )
                ) {
                    Text("保存", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Shows one state of the sentence analysis, checked in this order: missing AI setup, then a
 * spinner while analysis runs with no result, then the result, then a hint. A result that is
 * already present stays visible even while isAnalyzing is true.
 */
@Composable
internal fun IntensiveSentenceCard(
    analysis: SentenceAnalysis?,
    isAnalyzing: Boolean,
    isAiConfigReady: Boolean,
    onOpenAiSettings: () -> Unit,
    savedByInsert: Boolean
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        modifier = Modifier.fillMaxWidth(),
        tonalElevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                text = "逐句精读",
                color = Color(0xFF6A6A6A),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Setup comes first: without a key, the card shows neither spinner nor result, even if
            // one exists.
            if (!isAiConfigReady) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "逐句精读需要配置 AI 翻译与学习功能。",
                        color = Color(0xFFC55C5C),
                        fontSize = 14.sp
                    )
                    Button(
                        onClick = onOpenAiSettings,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = BrandGreen,
                            contentColor = Color.White
                        )
                    ) {
                        Text("去配置 AI", fontWeight = FontWeight.Bold)
                    }
                }
            } else if (isAnalyzing && analysis == null) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(12.dp)
                        .size(26.dp),
                    color = BrandGreen,
                    strokeWidth = 2.dp
                )
            } else if (analysis != null) {
                // The inserted-note tag appears only together with a result, above the
                // translation.
                if (savedByInsert) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFFEFF5E8),
                        modifier = Modifier.padding(bottom = 10.dp)
                    ) {
                        Text(
                            text = "已插入笔记",
                            color = BrandGreen,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                        )
                    }
                }
                IntensiveSectionTitle(title = "翻译")
                Text(
                    text = analysis.translation,
                    color = Color(0xFF141414),
                    fontSize = 15.sp,
                    lineHeight = 22.sp
                )

                Spacer(modifier = Modifier.height(14.dp))
                IntensiveSectionTitle(title = "重要词汇")
                // Spacers go only between entries, so the first item sits directly under its
                // title.
                analysis.vocabulary.forEachIndexed { index, item ->
                    if (index > 0) Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = item.word,
                            color = Color(0xFF25663A),
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.width(92.dp),
                            fontSize = 15.sp
                        )
                        Text(
                            text = item.meaning,
                            color = Color(0xFF4D4D4D),
                            fontSize = 14.dp.value.sp,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))
                IntensiveSectionTitle(title = "主要语法")
                analysis.grammar.forEachIndexed { index, item ->
                    if (index > 0) Spacer(modifier = Modifier.height(10.dp))
                    Text("• ${item.point}", color = Color(0xFF1D1D1D), fontSize = 14.sp)
                    Text(
                        text = item.explanation,
                        color = Color(0xFF4D4D4D),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(start = 14.dp)
                    )
                }

                // The background section shows whenever it is non-null, even if blank; the summary
                // below also needs non-blank text.
                analysis.background?.let { background ->
                    Spacer(modifier = Modifier.height(14.dp))
                    IntensiveSectionTitle(title = "背景知识")
                    Text(text = background, color = Color(0xFF1B1B1B), fontSize = 15.sp, lineHeight = 22.sp)
                }

                analysis.oneLineSummary?.takeIf { it.isNotBlank() }?.let { summary ->
                    Spacer(modifier = Modifier.height(14.dp))
                    Surface(
                        color = Color(0xFFF6F8F2),
                        border = BorderStroke(1.dp, Color(0xFFE8F0DB)),
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Outlined.Info,
                                    contentDescription = null,
                                    tint = Color(0xFF5B893A),
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("一句话总结", color = Color(0xFF4B6B39), fontWeight = FontWeight.Bold)
                            }
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(summary, color = Color(0xFF2E2E2E), fontSize = 15.sp, lineHeight = 22.sp)
                        }
                    }
                }
            } else if (isAnalyzing) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(12.dp)
                        .size(26.dp),
                    color = BrandGreen,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    text = "按住右下角“插入笔记”后点单词并按住即可开始精读分析。",
                    color = Color(0xFF5E5E5E),
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * A gray pill label that heads each section of the analysis result.
 */
@Composable
private fun IntensiveSectionTitle(title: String) {
    Surface(
        color = Color(0xFFF0F0F5),
        shape = RoundedCornerShape(6.dp),
        modifier = Modifier.padding(bottom = 8.dp)
    ) {
        Text(
            text = title,
            color = Color(0xFF444B61),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
        )
    }
}

// Extra fields are read from the stored analysis JSON; malformed JSON leaves them empty.
internal fun vocabularyToWordDefinition(v: Vocabulary): WordDefinition {
    // Each extra field starts empty and stays empty whenever the JSON lacks it or fails to parse.
    var phoneticUk = ""
    var phoneticUs = ""
    var wordRoot = ""
    var commonPhrases = ""
    // A null or blank analysisJson skips parsing. optString returns "" for a missing key, so
    // {"phoneticUk":"x"} gives phoneticUk "x" and leaves the other three fields empty.
    v.analysisJson?.takeIf { it.isNotBlank() }?.let { json ->
        try {
            // Only this constructor can throw here, and it runs before any field is assigned, so a
            // parse failure leaves all four fields empty.
            val obj = JSONObject(json)
            phoneticUk = obj.optString("phoneticUk", "")
            phoneticUs = obj.optString("phoneticUs", "")
            wordRoot = obj.optString("wordRoot", "")
            commonPhrases = obj.optString("commonPhrases", "")
        } catch (_: Exception) { }
    }
    // Nullable entity fields become empty strings, so the result never holds null text.
    return WordDefinition(
        phonetic = v.phonetic.orEmpty(),
        phoneticUk = phoneticUk,
        phoneticUs = phoneticUs,
        partOfSpeech = v.partOfSpeech.orEmpty(),
        definitionCn = v.definitionCn.orEmpty(),
        definitionEn = v.definitionEn.orEmpty(),
        difficulty = v.difficulty.orEmpty(),
        category = v.category.orEmpty(),
        wordRoot = wordRoot,
        commonPhrases = commonPhrases
    )
}
