/*
 * Assembles the JavaScript a reader WebView runs and hands it to that WebView. buildCompositeJs
 * asks ReaderJsScripts for settings CSS, vocabulary, CEFR and intensive-reading scripts, a
 * progress restore and the interaction script. It drops any part whose input is empty and joins
 * the rest in a fixed order. injectInto evaluates the resulting single string and reports when it
 * has finished. In Readium mode the interaction script is wrapped so it also runs inside iframes,
 * which relay their bridge calls to the top document by postMessage.
 */
package com.example.onebook.ui.screens

import android.util.Base64
import android.util.Log
import android.webkit.WebView
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.local.entities.WordLevel
import com.example.onebook.data.model.ReaderSettings
import java.nio.charset.StandardCharsets

/**
 * Composes interaction JS (word lookup, vocab, CEFR, progress restore) and
 * settings JS (CSS, first-line fix) into a single execution payload.
 *
 * For Readium remote mode, the interaction JS is base64-encoded and wrapped in a
 * postMessage-forwarding bootstrap so it also runs inside any iframe holding the
 * book content. Otherwise it is injected directly.
 */
object ReaderInjector {

    /**
     * Log tag used by injectInto when it logs the payload size.
     */
    private const val TAG = "ReaderInjector"

    /**
     * Build the composite JS string from current reader state.
     * @param density screen density used for the settings CSS
     * @param useReadiumSafeCss Readium remote mode flag
     */
    @JvmStatic
    fun buildCompositeJs(
        readerSettingsState: ReaderSettings,
        density: Float,
        chapterVocabularies: List<Vocabulary>,
        wordAnalysisState: Map<String, WordLevel>,
        chapterIntensiveReadings: List<IntensiveReading>,
        currentChapterPath: String?,
        pendingRestore: ReadingProgress?,
        useReadiumSafeCss: Boolean = false
    ): String {
        // The CSS is built first because the settings injection script takes it as input; density
        // and the Readium flag both feed the CSS values.
        val cssJs = ReaderJsScripts.getSettingsCss(readerSettingsState, density, useReadiumSafeCss)
        val settingsJs = ReaderJsScripts.getSettingsInjectionJs(cssJs, readerSettingsState)
        // In Readium mode the book content sits in iframes without their own Android bridge, so
        // the interaction script is wrapped; otherwise the plain interaction script is used.
        val interactionJs = if (useReadiumSafeCss) {
            val readiumLookupInIframe = ReaderJsScripts.getReadiumJsLookupScript(readerSettingsState)
            // NO_WRAP Base64 gives a single line of letters, digits, +, / and =, so it can be
            // placed inside the single-quoted JS literal below without escaping quotes,
            // backslashes or newlines. The wrapper's decoder turns it back into UTF-8 text,
            // falling back to a percent-decoding path and then raw atob.
            val readiumLookupInIframeB64 = Base64.encodeToString(
                readiumLookupInIframe.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP
            )
            val fullScript = ReaderJsScripts.interactionJs
            val fullScriptB64 = Base64.encodeToString(
                fullScript.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP
            )
            // The lookup script first runs raw in the top document, followed by the wrapper. The
            // wrapper listens for messages tagged source 'OneBookReader' and calls the matching
            // bridge method, preferring OneBookAndroid over Android. It evals the interaction
            // script in the top document. Into each iframe it injects the lookup script, a stub
            // that redefines window.Android to post every call to the parent, and the interaction
            // script. A dataset flag blocks a second injection, unloaded iframes wait for their
            // load event, and a 400 ms rescan catches late ones. If no iframe exists at first, no
            // rescan happens.
            readiumLookupInIframe + "\n" + """
            (function(){
                function __onebookB64ToUtf8(b64) {
                    try {
                        if (typeof TextDecoder !== 'undefined') {
                            var bytes = Uint8Array.from(atob(b64), function(c) { return c.charCodeAt(0); });
                            return new TextDecoder('utf-8').decode(bytes);
                        }
                    } catch (e) {}
                    // Fallback for older WebViews
                    try {
                        return decodeURIComponent(Array.prototype.map.call(atob(b64), function(c) {
                            return '%' + ('00' + c.charCodeAt(0).toString(16)).slice(-2);
                        }).join(''));
                    } catch (e2) {
                        return atob(b64);
                    }
                }
                var readiumLookupInIframe = __onebookB64ToUtf8('${readiumLookupInIframeB64}');
                var bridge = (window.Android || (window.top && window.top.Android) || (window.parent && window.parent.Android));
                if (bridge && bridge.onReadiumDebug) try { bridge.onReadiumDebug('wrapper ran'); } catch(e) {}
                window.addEventListener('message', function(e) {
                    if (!e.data || e.data.source !== 'OneBookReader') return;
                    var d = e.data;
                    // Prefer OneBookAndroid to avoid collisions with other "Android" bridges.
                    var a = (window.OneBookAndroid || (window.top && window.top.OneBookAndroid) || (window.parent && window.parent.OneBookAndroid)
                        || window.Android || (window.top && window.top.Android) || (window.parent && window.parent.Android));
                    if (!a) { try { console.log('OneBook wrapper: no Android bridge for type=' + (d.type||'')); } catch(x) {} return; }
                    try { console.log('OneBook wrapper: recv type=' + (d.type||'')); } catch(x) {}
                    try {
                        if (d.type === 'onWordClicked') a.onWordClicked(d.word || '', d.sentence || '', d.lookupId || '');
                        else if (d.type === 'onLookupTimeout') a.onLookupTimeout(d.lookupId || '');
                        else if (d.type === 'onContentClicked') a.onContentClicked();
                        else if (d.type === 'onPopupClicked') {
                            try {
                                var ok = (a && typeof a.onPopupClicked === 'function');
                                console.log('OneBook wrapper: onPopupClicked exists=' + ok);
                                if (ok) a.onPopupClicked(d.lookupId || '', d.word || '');
                                else console.log('OneBook wrapper: onPopupClicked missing on bridge');
                            } catch (ex) {
                                console.log('OneBook wrapper: onPopupClicked call error=' + (ex && ex.message ? ex.message : ex));
                            }
                        }
                        else if (d.type === 'onSentenceDoubleClicked') a.onSentenceDoubleClicked(d.sentence || '', d.contextId || '');
                        else if (d.type === 'onSentenceSelected') a.onSentenceSelected(d.text || '', d.ctx || '');
                        else if (d.type === 'onPhraseClicked') a.onPhraseClicked(d.phrase || '');
                        else if (d.type === 'onLookupResult') a.onReadiumLookupResult(!!d.success, d.word || '', d.message || '');
                        else if (d.type === 'onLookupSuccess') a.onReadiumLookupSuccess(d.word||'', d.sentence||'', d.lookupId||'', d.partOfSpeech||'', d.phonetic||'', d.definitionCn||'', d.definitionEn||'', d.difficulty||'', d.category||'');
                    } catch (err) { if (a.onReadiumDebug) try { a.onReadiumDebug('postMessage err: ' + err.message); } catch(x) {} }
                });
                var code = __onebookB64ToUtf8('${fullScriptB64}');
                try { (function(){ eval(code); })(); } catch(e) { if (bridge && bridge.onReadiumDebug) try { bridge.onReadiumDebug('main eval error: ' + e.message); } catch(x) {} }
                var preIframe = "(function(){ function post(t,pl){ (window.parent||window).postMessage(Object.assign({source:'OneBookReader',type:t},pl||{}),'*'); } window.Android = { onWordClicked: function(w,s,id){ post('onWordClicked',{word:w,sentence:s,lookupId:id}); }, onLookupTimeout: function(id){ post('onLookupTimeout',{lookupId:id}); }, onReadiumLookupResult: function(ok,w,msg){ post('onLookupResult',{success:!!ok,word:w||'',message:msg||''}); }, onReadiumLookupSuccess: function(w,sent,id,pos,phon,cn,en,diff,cat){ post('onLookupSuccess',{word:w||'',sentence:sent||'',lookupId:id||'',partOfSpeech:pos||'',phonetic:phon||'',definitionCn:cn||'',definitionEn:en||'',difficulty:diff||'',category:cat||''}); }, onContentClicked: function(){ post('onContentClicked'); }, onPopupClicked: function(id,w){ post('onPopupClicked',{lookupId:id,word:w}); }, onSentenceDoubleClicked: function(s,id){ post('onSentenceDoubleClicked',{sentence:s,contextId:id}); }, onSentenceSelected: function(t,c){ post('onSentenceSelected',{text:t,ctx:c}); }, onPhraseClicked: function(p){ post('onPhraseClicked',{phrase:p}); } }; })();";
                function injectIntoIframe(ifr) {
                    if (!ifr || !ifr.contentDocument || ifr.dataset.onebookInjected) return;
                    ifr.dataset.onebookInjected = '1';
                    var s = ifr.contentDocument.createElement('script');
                    s.textContent = readiumLookupInIframe + "\n" + preIframe + "\n" + code;
                    (ifr.contentDocument.head || ifr.contentDocument.documentElement).appendChild(s);
                    if (bridge && bridge.onReadiumDebug) try { bridge.onReadiumDebug('injected into iframe'); } catch(e) {}
                }
                var iframes = document.querySelectorAll('iframe');
                if (iframes.length) {
                    if (bridge && bridge.onReadiumDebug) try { bridge.onReadiumDebug('found ' + iframes.length + ' iframe(s)'); } catch(e) {}
                    for (var i = 0; i < iframes.length; i++) {
                        var ifr = iframes[i];
                        if (ifr.contentDocument) injectIntoIframe(ifr);
                        else ifr.addEventListener('load', function(){ injectIntoIframe(this); });
                    }
                    setTimeout(function(){
                        var again = document.querySelectorAll('iframe');
                        for (var j = 0; j < again.length; j++) {
                            var f = again[j];
                            if (f.contentDocument) injectIntoIframe(f);
                        }
                    }, 400);
                } else {
                    if (bridge && bridge.onReadiumDebug) try { bridge.onReadiumDebug('no iframe, main doc only'); } catch(e) {}
                }
            })();
            """.trimIndent()
        } else ReaderJsScripts.interactionJs

        // Each part is built only when its input is non-empty; an empty string means that part is
        // left out of the payload entirely.
        val vocabsJs   = if (chapterVocabularies.isNotEmpty()) ReaderJsScripts.getRestoreVocabulariesJs(
            chapterVocabularies, readerSettingsState.aiDefinitionLanguage, readerSettingsState.wordAnnotationsMode
        ) else ""
        val cefrJs     = if (wordAnalysisState.isNotEmpty()) ReaderJsScripts.getHighlightCefrLevelsJs(
            wordAnalysisState, readerSettingsState.cefrLevel, readerSettingsState.wordAnnotationsMode
        ) else ""
        val intensiveJs = if (chapterIntensiveReadings.isNotEmpty())
            ReaderJsScripts.getRestoreIntensiveReadingsJs(chapterIntensiveReadings) else ""
        // The restore applies only to the chapter it was saved in. A pending progress for path "A"
        // while the current path is "B" yields no restore script. A null current path matches only
        // a null saved path.
        val restoreJs  = if (pendingRestore != null && pendingRestore.chapterPath == currentChapterPath)
            ReaderJsScripts.getRestoreProgressJs(pendingRestore.scrollPercentage, pendingRestore.locatorJson) else ""

        // The parts are joined in this fixed order: settings, vocabularies, CEFR levels, intensive
        // readings, restore, interaction, then the Readium first-line fix.
        return buildString {
            // Every part is followed by newline, semicolon, newline, so a part ending without a
            // semicolon cannot merge with the next one into a single statement. Settings is tested
            // with isNotBlank, so a whitespace-only settings script is dropped as well.
            if (settingsJs.isNotBlank()) append(settingsJs).append("\n;\n")
            if (vocabsJs.isNotEmpty())    append(vocabsJs).append("\n;\n")
            if (cefrJs.isNotEmpty())      append(cefrJs).append("\n;\n")
            if (intensiveJs.isNotEmpty()) append(intensiveJs).append("\n;\n")
            if (restoreJs.isNotEmpty())   append(restoreJs).append("\n;\n")
            // In non-Readium mode this is the raw interaction script. In Readium mode it is the
            // lookup script plus the wrapper, so the lookup code also reaches the top document.
            if (interactionJs.isNotEmpty()) append(interactionJs).append("\n;\n")
            // The first-line definitions script is added only in Readium mode, and there it is
            // added without any check on the other inputs.
            if (useReadiumSafeCss) append(ReaderJsScripts.getFixFirstLineDefinitionsJs()).append("\n;\n")
        }
    }

    /**
     * Execute the composite JS on the WebView (must be called on main thread).
     * Calls onComplete after the script's evaluation callback fires.
     */
    @JvmStatic
    fun injectInto(webView: WebView, compositeJs: String, onComplete: (() -> Unit)? = null) {
        // A blank payload never touches the WebView but still calls onComplete, so callers get
        // their callback in both cases.
        if (compositeJs.isBlank()) {
            onComplete?.invoke()
            return
        }
        Log.d(TAG, "Executing composite styling script (${compositeJs.length} chars)")
        // evaluateJavascript runs asynchronously; onComplete is called from its result callback,
        // and the result value itself is ignored.
        webView.evaluateJavascript(compositeJs) { onComplete?.invoke() }
    }
}
