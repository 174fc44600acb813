/*
 * Produces the JavaScript and CSS text that the Kotlin reader evaluates inside the book's WebView.
 * Settings, saved vocabulary, CEFR word levels, intensive-reading phrases and reading positions
 * are turned into script literals through org.json or string templates. The scripts work together
 * through window globals and DOM conventions: an annotated word is a span with class lookup-word,
 * lookup-phrase or cefr-highlight that carries data-cn and data-en, and it may hold a
 * definition-popup or cefr-def child whose shortened text is backed by the full text in
 * data-def-full. A click script wraps a tapped word in a span with a generated lookup id, then
 * calls window.__OneBookFetchLookup or the Android bridge; the native side answers with the
 * definition, clear or cleanup script for that same id. Settings injection sets
 * window.aiDefinitionLanguage and window.pageTurnMode; until it runs, popups show Chinese text and
 * progress is measured as vertical scrolling.
 */
package com.example.onebook.ui.screens

import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.local.entities.WordLevel
import com.example.onebook.data.model.ReaderSettings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: every member builds a fresh string from its arguments, so the same script
 * can be evaluated again and again. The scripts avoid piling up duplicates on their own, either by
 * unwrapping earlier highlight spans or by checking window flags before adding listeners. Every
 * string is a Kotlin raw string passed through trimIndent, so a literal dollar sign in the
 * JavaScript must be written as ${'$'}, as the regex-escape helpers do. Values spliced in
 * unquoted, such as percent, mode or a JSON array, must already be valid JavaScript expressions.
 */
object ReaderJsScripts {
    /**
     * The script sets window.isOneBookInitialized, the flag getInitOneBookJs also tests, so only
     * the first of the two run in a document installs listeners. A tap on a definition popup acts
     * at once: it switches that popup between shortened and full text and collapses any other
     * expanded popup. Other taps wait 250 ms, and a dblclick cancels them and reports the caret's
     * sentence and nearest ancestor id. A vocab-db- span opens the saved-word sheet, whose star
     * unwraps the span and reports its id and word to native code. Plain text is wrapped in a
     * lookup-<epoch ms> span, which is unwrapped after 5 s if it is still loading.
     */
    val interactionJs: String get() = """
(function() {
    if (window.isOneBookInitialized) return;
    window.isOneBookInitialized = true;
    console.log("OneBook JS Initialized");
    
    var clickTimer = null;

    // JS-only bottom sheet for saved vocab (works even when Android bridge is broken).
    function __onebookGetTopDoc() {
        try {
            if (window.top && window.top.document && window.top.document.body) return window.top.document;
        } catch (e) {}
        return document;
    }
    function __onebookRemoveSavedSheet(doc) {
        try {
            var b = doc.getElementById('onebook-sheet-backdrop');
            var s = doc.getElementById('onebook-sheet');
            if (b) b.remove();
            if (s) s.remove();
        } catch (e) {}
    }
    function __onebookTextWithoutPopups(node) {
        try {
            var c = node.cloneNode(true);
            while (true) {
                var pop = c.querySelector('.definition-popup') || c.querySelector('.cefr-def');
                if (!pop) break;
                pop.remove();
            }
            return (c.textContent || '').trim();
        } catch (e) {
            return (node && node.textContent ? node.textContent : '').trim();
        }
    }
    function __onebookShowSavedSheetForEl(el) {
        var doc = __onebookGetTopDoc();
        __onebookRemoveSavedSheet(doc);

        var word = (el.dataset && el.dataset.word) ? el.dataset.word : __onebookTextWithoutPopups(el);
        var phon = (el.dataset && el.dataset.phonetic) ? el.dataset.phonetic : '';
        var pos = (el.dataset && el.dataset.pos) ? el.dataset.pos : '';
        var diff = (el.dataset && el.dataset.difficulty) ? el.dataset.difficulty : '';
        var cat = (el.dataset && el.dataset.category) ? el.dataset.category : '';
        var cn = (el.dataset && el.dataset.cn) ? el.dataset.cn : '';
        var en = (el.dataset && el.dataset.en) ? el.dataset.en : '';
        var sentence = (el.dataset && el.dataset.sentence) ? el.dataset.sentence : '';

        console.log("OneBookSheet: open for id=" + (el.id || '') + " word=" + (word || ''));

        var backdrop = doc.createElement('div');
        backdrop.id = 'onebook-sheet-backdrop';
        backdrop.className = 'onebook-sheet-backdrop';
        // Opaque fullscreen background + topmost z-index
        backdrop.style.cssText = 'position:fixed;left:0;right:0;top:0;bottom:0;';
        backdrop.style.setProperty('background', '#FFFFFF', 'important');
        backdrop.style.setProperty('background-color', '#FFFFFF', 'important');
        backdrop.style.setProperty('opacity', '1', 'important');
        backdrop.style.setProperty('z-index', '2147483647', 'important');
        // Force a new compositing layer to avoid weird stacking in WebView/Readium
        backdrop.style.setProperty('transform', 'translateZ(0)', 'important');
        backdrop.addEventListener('click', function(){ __onebookRemoveSavedSheet(doc); });

        var sheet = doc.createElement('div');
        sheet.id = 'onebook-sheet';
        sheet.className = 'onebook-sheet';
        // Also force topmost. Same z-index as backdrop; DOM order keeps sheet on top.
        sheet.style.cssText = 'position:fixed;left:0;right:0;bottom:0;max-height:78vh;color:#111;border-top-left-radius:16px;border-top-right-radius:16px;box-shadow:0 -8px 24px rgba(0,0,0,0.25);';
        sheet.style.setProperty('background', '#FFFFFF', 'important');
        sheet.style.setProperty('background-color', '#FFFFFF', 'important');
        sheet.style.setProperty('z-index', '2147483647', 'important');
        sheet.style.setProperty('transform', 'translateZ(0)', 'important');
        sheet.addEventListener('click', function(ev){ ev.stopPropagation(); });

        var header = doc.createElement('div');
        header.className = 'onebook-sheet-header';
        header.style.cssText = 'display:flex;align-items:center;justify-content:space-between;padding:14px 16px 10px 16px;border-bottom:1px solid rgba(0,0,0,0.08);font-weight:700;';
        // Title + saved star
        var leftWrap = doc.createElement('div');
        leftWrap.style.cssText = 'display:flex;align-items:center;gap:10px;min-width:0;';

        var titleEl = doc.createElement('div');
        titleEl.textContent = '收藏词汇';
        titleEl.style.cssText = 'font-weight:800;';
        leftWrap.appendChild(titleEl);

        var starBtn = doc.createElement('button');
        starBtn.type = 'button';
        starBtn.setAttribute('aria-label', '已收藏，点击取消收藏');
        starBtn.textContent = '★';
        starBtn.style.cssText = 'appearance:none;border:none;background:transparent;color:#FFC107;font-size:18px;line-height:18px;padding:6px 6px;cursor:pointer;';
        starBtn.addEventListener('click', function(ev) {
            ev.preventDefault();
            ev.stopPropagation();
            console.log("OneBookSheet: star clicked id=" + (el && el.id ? el.id : ''));
            // 1) Optimistic UI: unwrap highlight immediately
            try {
                var id = el && el.id ? el.id : '';
                if (id && id.indexOf('vocab-db-') === 0) {
                    var curDoc = el.ownerDocument || document;
                    var span = curDoc.getElementById(id);
                    if (span && span.parentNode) {
                        var parent = span.parentNode;
                        while (span.firstChild) parent.insertBefore(span.firstChild, span);
                        parent.removeChild(span);
                    }
                }
            } catch (e) {}
            // 2) Try to persist via existing bridge (if it happens to work)
            try {
                // Prefer the clicked element's own window (iframe) so it can postMessage through Readium wrapper.
                var elWin = null;
                try { elWin = (el && el.ownerDocument && el.ownerDocument.defaultView) ? el.ownerDocument.defaultView : null; } catch (x) {}
                var bridgeWin = elWin || window;
                if (bridgeWin.Android && typeof bridgeWin.Android.onPopupClicked === 'function') {
                    console.log("OneBookSheet: calling Android.onPopupClicked via " + (elWin ? "iframe" : "top"));
                    bridgeWin.Android.onPopupClicked(el.id || '', word || '');
                } else {
                    console.log("OneBookSheet: Android.onPopupClicked missing on " + (elWin ? "iframe" : "top"));
                    // Fallback: postMessage to wrapper (Readium) so native bridge can receive it.
                    try {
                        var target = null;
                        if (elWin && (elWin.parent || elWin.top)) target = (elWin.parent || elWin.top);
                        else if (window.parent || window.top) target = (window.parent || window.top);
                        if (target && typeof target.postMessage === 'function') {
                            console.log("OneBookSheet: postMessage fallback onPopupClicked");
                            target.postMessage({ source: 'OneBookReader', type: 'onPopupClicked', lookupId: (el.id || ''), word: (word || '') }, '*');
                        }
                    } catch (pmErr) {}
                    // Fallback 2 (strongest): onebook://persist URL scheme (handled by native WebViewClient)
                    try {
                        var payload = JSON.stringify({ action: 'delete', word: (word || ''), lookupId: (el.id || '') });
                        var b64 = btoa(unescape(encodeURIComponent(payload)));
                        var url = 'onebook://persist#' + b64;
                        if (elWin && elWin.location) {
                            console.log("OneBookSheet: onebook://persist fallback delete");
                            elWin.location.href = url;
                        } else {
                            console.log("OneBookSheet: onebook://persist fallback delete (no elWin)");
                            window.location.href = url;
                        }
                    } catch (uErr) {}
                }
            } catch (e2) {}
            // Close sheet
            __onebookRemoveSavedSheet(doc);
        });
        leftWrap.appendChild(starBtn);

        header.appendChild(leftWrap);

        var closeBtn = doc.createElement('button');
        closeBtn.className = 'onebook-sheet-close';
        closeBtn.type = 'button';
        closeBtn.textContent = '✕';
        closeBtn.style.cssText = 'appearance:none;border:none;background:transparent;color:inherit;font-size:18px;line-height:18px;padding:6px 8px;cursor:pointer;';
        closeBtn.addEventListener('click', function(){ __onebookRemoveSavedSheet(doc); });
        header.appendChild(closeBtn);

        var body = doc.createElement('div');
        body.className = 'onebook-sheet-body';
        body.style.cssText = 'padding:14px 16px 18px 16px;overflow:auto;max-height:calc(78vh - 52px);-webkit-overflow-scrolling:touch;line-height:1.45;';

        var wEl = doc.createElement('div');
        wEl.className = 'onebook-sheet-word';
        wEl.style.cssText = 'font-size:20px;font-weight:800;margin-bottom:6px;display:flex;align-items:baseline;gap:10px;flex-wrap:wrap;';

        var wText = doc.createElement('span');
        wText.textContent = word || '';
        wEl.appendChild(wText);

        if (phon) {
            var phonEl = doc.createElement('span');
            phonEl.textContent = phon;
            phonEl.style.cssText = 'font-size:14px;font-weight:500;opacity:0.75;';
            wEl.appendChild(phonEl);
        }
        body.appendChild(wEl);

        var metaParts = [];
        if (phon) metaParts.push(phon);
        if (pos) metaParts.push(pos);
        if (diff) metaParts.push(diff);
        if (cat) metaParts.push(cat);
        var meta = metaParts.join(' · ');
        if (meta) {
            var mEl = doc.createElement('div');
            mEl.className = 'onebook-sheet-meta';
            mEl.style.cssText = 'font-size:12px;opacity:0.75;margin-bottom:12px;word-break:break-word;';
            mEl.textContent = meta;
            body.appendChild(mEl);
        }

        function addCard(label, content) {
            if (!content || !content.trim()) return;
            var card = doc.createElement('div');
            card.className = 'onebook-sheet-card';
            card.style.cssText = 'background:rgba(0,0,0,0.035);border:1px solid rgba(0,0,0,0.06);border-radius:12px;padding:10px 12px;margin-bottom:10px;';
            var lab = doc.createElement('div');
            lab.className = 'onebook-sheet-label';
            lab.style.cssText = 'font-size:12px;font-weight:700;opacity:0.8;margin-bottom:6px;';
            lab.textContent = label;
            var txt = doc.createElement('div');
            txt.className = 'onebook-sheet-text';
            txt.style.cssText = 'font-size:14px;white-space:pre-wrap;word-break:break-word;';
            txt.textContent = content;
            card.appendChild(lab);
            card.appendChild(txt);
            body.appendChild(card);
        }

        addCard('中文释义', cn);
        addCard('English definition', en);
        addCard('原文语境', sentence);

        sheet.appendChild(header);
        sheet.appendChild(body);
        // Append to body LAST so it's painted on top in this doc.
        // (Using documentElement can be ignored by some WebView stacks.)
        (doc.body || doc.documentElement).appendChild(backdrop);
        (doc.body || doc.documentElement).appendChild(sheet);

        console.log("OneBookSheet: mounted. bodyChildren=" + (doc.body && doc.body.children ? doc.body.children.length : -1));
    }
    // expose for other injected scripts / wrappers
    window.__onebookShowSavedSheetForEl = __onebookShowSavedSheetForEl;
    
    function showFloatingBox(fullText, anchor) {
        var id = 'onebook-def-full-box';
        var existing = document.getElementById(id);
        if (existing) existing.remove();
        var box = document.createElement('div');
        box.id = id;
        box.textContent = fullText;
        var rect = anchor.getBoundingClientRect();
        var vw = document.documentElement.clientWidth || 320;
        var vh = window.innerHeight || 400;
        var margin = 16;
        var maxW = vw - margin * 2;
        var maxH = Math.min(220, Math.round(vh * 0.35));
        box.style.cssText = 'position:fixed;z-index:2147483647;width:fit-content;max-width:' + maxW + 'px;max-height:' + maxH + 'px;left:0;padding:8px 10px;border-radius:6px;box-shadow:0 4px 12px rgba(0,0,0,0.4);font-size:12px;line-height:1.35;white-space:pre-wrap;word-break:break-word;overflow-y:auto;border:none;';
        box.style.setProperty('background', '#424242', 'important');
        box.style.setProperty('background-color', '#424242', 'important');
        box.style.setProperty('opacity', '1', 'important');
        box.style.setProperty('color', '#ececec', 'important');
        var above = rect.top >= 140;
        if (above) {
            box.style.top = (rect.top - 6) + 'px';
            box.style.transform = 'translateY(-100%)';
        } else {
            box.style.top = (rect.bottom + 6) + 'px';
        }
        document.body.appendChild(box);
        var boxW = box.offsetWidth;
        var wordCenter = rect.left + rect.width / 2;
        var idealLeft = wordCenter - boxW / 2;
        var left = Math.max(margin, Math.min(idealLeft, vw - margin - boxW));
        box.style.left = left + 'px';
        function removeBox() {
            var el = document.getElementById(id);
            if (el) el.remove();
            document.removeEventListener('click', removeBox);
        }
        setTimeout(function() { document.addEventListener('click', removeBox); }, 0);
    }
    
    function handleSingleClick(e) {
        console.log("Single Click Logic Triggered");

        // 1. Check if clicking an existing lookup
        var existingLookup = e.target.closest('.lookup-word') || e.target.closest('.lookup-phrase') || e.target.closest('.cefr-highlight');
        if (existingLookup) {
            console.log("Clicked existing lookup: " + existingLookup.id);

            // Saved vocabulary: JS-only bottom sheet
            try {
                if (existingLookup.id && existingLookup.id.indexOf('vocab-db-') === 0) {
                    __onebookShowSavedSheetForEl(existingLookup);
                    return;
                }
            } catch (err) {}
            
            // Check if loading
            if (existingLookup.dataset.loading === "true") {
                console.log("Lookup is loading, ignoring click");
                return;
            }
            
            // Fix: Extract word correctly by excluding the definition popup
            var clone = existingLookup.cloneNode(true);
            while (true) {
                var popupInClone = clone.querySelector('.definition-popup') || clone.querySelector('.cefr-def');
                if (!popupInClone) break;
                popupInClone.remove();
            }
            var word = clone.textContent.trim();

            if (typeof window.__OneBookFetchLookup === 'function') {
                existingLookup.dataset.loading = 'true';
                var curPop = existingLookup.querySelector('.definition-popup');
                if (curPop) curPop.remove();
                curPop = document.createElement('span');
                curPop.className = 'definition-popup';
                curPop.innerHTML = '<span class="def-cn">Analyzing...</span>';
                existingLookup.appendChild(curPop);
                existingLookup.classList.add('lookup-word-active');
                window.__OneBookFetchLookup(word, existingLookup.dataset.sentence || '', existingLookup.id);
            } else if (window.Android && window.Android.onWordClicked) {
                 window.Android.onWordClicked(word, existingLookup.dataset.sentence || '', existingLookup.id);
            }
        
            // Ensure this one is visible (restore if needed, with truncation) — only one popup per parent
            var currentPopup = existingLookup.querySelector('.definition-popup') || existingLookup.querySelector('.cefr-def');
            if (!currentPopup && (existingLookup.dataset.cn != null || existingLookup.dataset.en != null)) {
                var popup = document.createElement('span');
                popup.className = 'definition-popup';
                var clone = existingLookup.cloneNode(true);
                while (true) {
                    var popInClone = clone.querySelector('.definition-popup') || clone.querySelector('.cefr-def');
                    if (!popInClone) break;
                    popInClone.remove();
                }
                var word = clone.textContent.trim();
                var fullContent = (window.aiDefinitionLanguage === 'English') ? (existingLookup.dataset.en || '') : (existingLookup.dataset.cn || '');
                if (window.aiDefinitionLanguage === 'English' && word && fullContent.trim().toLowerCase() === word.trim().toLowerCase()) fullContent = existingLookup.dataset.cn || '';
                fullContent = (fullContent || '').replace(/\\n/g, '\n');
                var maxLen = Math.max(6, word.length * 2);
                var showText = fullContent.length > maxLen ? fullContent.substring(0, maxLen - 1) + '\u2026' : fullContent;
                popup.textContent = showText;
                if (fullContent.length > maxLen) { popup.dataset.defFull = fullContent; popup.classList.add('def-truncated'); }
                existingLookup.appendChild(popup);
            }
            
            return;
        }

        // 2. New Word Logic
        var range = document.caretRangeFromPoint(e.clientX, e.clientY);
        if (range && range.startContainer.nodeType === 3) { // Text node
            var textNode = range.startContainer;
            var offset = range.startOffset;
            var text = textNode.textContent;
            
            // Check if parent is already a lookup (double check)
            if (textNode.parentNode.classList && (textNode.parentNode.classList.contains('lookup-word') || textNode.parentNode.classList.contains('lookup-phrase'))) {
                return;
            }

            // Word chars for click-expand: CN + EN + contractions (don't) + hyphenates (lion-man) + ZWSP/soft hyphen
            var wordRegex = /[a-zA-Z0-9\u4e00-\u9fa5'’\u2010\u2011\u2012\u2013\-\u00AD\u200B\u200C\u200D\u2060\uFEFF]/;
            
            // Check if clicked on a word char
            if (offset < text.length && !wordRegex.test(text[offset]) && offset > 0 && !wordRegex.test(text[offset-1])) {
                console.log("Clicked on non-word character");
                if (window.Android && window.Android.onContentClicked) {
                    window.Android.onContentClicked();
                }
                return; 
            }

            // Find word boundaries
            var start = offset;
            while (start > 0 && wordRegex.test(text[start - 1])) start--;
            var end = offset;
            while (end < text.length && wordRegex.test(text[end])) end++;
            
            var rawWord = text.substring(start, end);
            // Remove invisible characters for lookup
            var word = rawWord.replace(/[\u00AD\u200B\u200C\u200D\u2060\uFEFF]/g, '');
            // Trim leading/trailing apostrophes
            word = word.replace(/^['’]+|['’]+$/g, '');
            
            if (!word || word.trim().length === 0) {
                if (window.Android && window.Android.onContentClicked) {
                    window.Android.onContentClicked();
                }
                return;
            }
            
            // Verify click is actually INSIDE the word's bounding box
            // This prevents selecting the word when clicking the whitespace next to it (e.g. justified text gaps)
            var wordRange = document.createRange();
            wordRange.setStart(textNode, start);
            wordRange.setEnd(textNode, end);
            var rects = wordRange.getClientRects();
            var clickedInside = false;
            for (var i = 0; i < rects.length; i++) {
                var rect = rects[i];
                if (e.clientX >= rect.left && e.clientX <= rect.right &&
                    e.clientY >= rect.top && e.clientY <= rect.bottom) {
                    clickedInside = true;
                    break;
                }
            }
            
            if (!clickedInside) {
                console.log("Click coordinates outside word bounds - treating as content click");
                if (window.Android && window.Android.onContentClicked) {
                    window.Android.onContentClicked();
                }
                return;
            }
            
            console.log("Word detected: " + word);

            // Find sentence boundaries
            var sentenceStart = start;
            while (sentenceStart > 0 && !/[.!?]/.test(text[sentenceStart - 1])) sentenceStart--;
            var sentenceEnd = end;
            while (sentenceEnd < text.length && !/[.!?]/.test(text[sentenceEnd])) sentenceEnd++;
            var sentence = text.substring(sentenceStart, sentenceEnd).trim();
            
            console.log("Sentence detected: " + sentence);
            
            // Generate unique ID for the new lookup
            var timestamp = new Date().getTime();
            var lookupId = 'lookup-' + timestamp;

            var range2 = document.createRange();
            range2.setStart(textNode, start);
            range2.setEnd(textNode, end);
            
            var span = document.createElement('span');
            span.className = 'lookup-word lookup-word-active'; // Active immediately
            span.id = lookupId;
            span.textContent = word;
            span.dataset.loading = "true"; // Loading state
            
            // Immediate "Analyzing..." popup
            var popup = document.createElement('span');
            popup.className = 'definition-popup';
            popup.innerHTML = '<span class="def-cn">Analyzing...</span>';
            span.appendChild(popup);
            
            range2.deleteContents();
            range2.insertNode(span);
            
            // Fallback timeout: if Android side never clears loading within 5s, remove underline + popup
            setTimeout(function() {
                try {
                    var el = document.getElementById(lookupId);
                    if (el && el.dataset && el.dataset.loading === "true") {
                        if (typeof window.__OneBookShowErrorSheet === 'function') {
                            window.__OneBookShowErrorSheet(lookupId, '请求超时');
                            return;
                        }
                        var bridge = (window.Android || (window.parent && window.parent.Android) || (window.top && window.top.Android));
                        if (bridge && typeof bridge.onLookupTimeout === 'function') {
                            try { bridge.onLookupTimeout(lookupId); } catch (err) { console.error("onLookupTimeout bridge failed", err); }
                        }
                        var parent = el.parentNode;
                        // Drop popup, keep only plain text
                        var popupEl = el.querySelector('.definition-popup');
                        if (popupEl) popupEl.remove();
                        while (el.firstChild) {
                            parent.insertBefore(el.firstChild, el);
                        }
                        parent.removeChild(el);
                    }
                } catch (e) {
                    console.error("Timeout cleanup failed for lookupId=" + lookupId, e);
                }
            }, 5000);
            
            if (typeof window.__OneBookFetchLookup === 'function') {
                window.__OneBookFetchLookup(word, sentence, lookupId);
            } else if (window.Android && window.Android.onWordClicked) {
                console.log("Calling Android interface with ID: " + lookupId);
                window.Android.onWordClicked(word, sentence, lookupId);
            } else {
                console.error("Android interface not found");
            }
        } else {
            // Clicked outside text
            console.log("Click not on text node");
            if (window.Android && window.Android.onContentClicked) {
                window.Android.onContentClicked();
            }
        }
    }

    // Click Handler (Debounced)
    document.addEventListener('click', function(e) {
        console.log("Click detected at " + e.clientX + ", " + e.clientY);

        // 0. Check for Popup Click - toggle full/truncated definition inline (no global floating box)
        var clickedPopup = e.target.closest('.definition-popup') || e.target.closest('.cefr-def');
        if (clickedPopup) {
            e.stopPropagation();
            e.preventDefault();
            var parentLookup = clickedPopup.closest('.lookup-word') || clickedPopup.closest('.cefr-highlight');
            if (parentLookup && clickedPopup.dataset.defFull) {
                // Toggle expanded state (collapse: restore shorthand above)
                if (clickedPopup.dataset.expanded === 'true') {
                    clickedPopup.classList.remove('def-expanded');
                    clickedPopup.classList.remove('def-below');
                    clickedPopup.classList.remove('def-align-right');
                    clickedPopup.style.maxWidth = '';
                    parentLookup.classList.remove('def-popup-expanded');
                    var clone = parentLookup.cloneNode(true);
                    while (true) {
                        var popInClone = clone.querySelector('.definition-popup') || clone.querySelector('.cefr-def');
                        if (!popInClone) break;
                        popInClone.remove();
                    }
                    var word = clone.textContent.trim();
                    var fullContent = (window.aiDefinitionLanguage === 'English') ? (parentLookup.dataset.en || '') : (parentLookup.dataset.cn || '');
                    if (window.aiDefinitionLanguage === 'English' && word && fullContent.trim().toLowerCase() === word.trim().toLowerCase()) fullContent = parentLookup.dataset.cn || '';
                    var maxLen = Math.max(6, word.length * 2);
                    var showText = fullContent.length > maxLen ? fullContent.substring(0, maxLen - 1) + '\u2026' : fullContent;
                    parentLookup.querySelectorAll('.definition-popup, .cefr-def').forEach(function(sib) { if (sib !== clickedPopup) sib.remove(); });
                    clickedPopup.textContent = showText;
                    if (fullContent.length > maxLen) { clickedPopup.dataset.defFull = fullContent; clickedPopup.classList.add('def-truncated'); }
                    else { delete clickedPopup.dataset.defFull; clickedPopup.classList.remove('def-truncated'); }
                    delete clickedPopup.dataset.expanded;
                } else {
                    document.querySelectorAll('.definition-popup, .cefr-def').forEach(function(other) {
                        if (other === clickedPopup) return;
                        if (other.dataset.expanded !== 'true') return;
                        var otherParent = other.closest('.lookup-word, .cefr-highlight');
                        if (!otherParent) return;
                        var c = otherParent.cloneNode(true);
                        while (true) {
                            var popInC = c.querySelector('.definition-popup') || c.querySelector('.cefr-def');
                            if (!popInC) break;
                            popInC.remove();
                        }
                        var w = c.textContent.trim();
                        var full = (window.aiDefinitionLanguage === 'English') ? (otherParent.dataset.en || '') : (otherParent.dataset.cn || '');
                        if (window.aiDefinitionLanguage === 'English' && w && full.trim().toLowerCase() === w.trim().toLowerCase()) full = otherParent.dataset.cn || '';
                        var len = Math.max(6, w.length * 2);
                        var show = full.length > len ? full.substring(0, len - 1) + '\u2026' : full;
                        other.textContent = show;
                        if (full.length > len) { other.dataset.defFull = full; other.classList.add('def-truncated'); }
                        else { delete other.dataset.defFull; other.classList.remove('def-truncated'); }
                        delete other.dataset.expanded;
                        other.classList.remove('def-expanded');
                        other.classList.remove('def-below');
                        other.classList.remove('def-align-right');
                        other.style.maxWidth = '';
                        var op = other.closest('.lookup-word') || other.closest('.cefr-highlight');
                        if (op) op.classList.remove('def-popup-expanded');
                    });
                    parentLookup.classList.add('def-popup-expanded');
                    parentLookup.querySelectorAll('.definition-popup, .cefr-def').forEach(function(sib) { if (sib !== clickedPopup) sib.remove(); });
                    var full = (clickedPopup.dataset.defFull || '').replace(/\\n/g, '\n');
                    clickedPopup.textContent = full;
                    clickedPopup.dataset.expanded = 'true';
                    clickedPopup.classList.add('def-expanded');
                    (function(pop, anchor) {
                        requestAnimationFrame(function() {
                            var wordRect = anchor.getBoundingClientRect();
                            var safeTop = 56;
                            var safeBottom = 24;
                            var safeSide = 16;
                            var maxW = 420;
                            var maxWidthLeft = Math.min(maxW, window.innerWidth - wordRect.left - safeSide);
                            var maxWidthRight = Math.min(maxW, wordRect.right - safeSide);
                            if (maxWidthRight > maxWidthLeft) {
                                pop.classList.add('def-align-right');
                                pop.style.maxWidth = maxWidthRight + 'px';
                            } else {
                                pop.classList.remove('def-align-right');
                                pop.style.maxWidth = maxWidthLeft + 'px';
                            }
                            requestAnimationFrame(function() {
                                var r = pop.getBoundingClientRect();
                                if (r.top < safeTop) {
                                    pop.classList.add('def-below');
                                    requestAnimationFrame(function() {
                                        var r2 = pop.getBoundingClientRect();
                                        if (r2.bottom > window.innerHeight - safeBottom) pop.classList.remove('def-below');
                                    });
                                } else {
                                    pop.classList.remove('def-below');
                                }
                                if (pop.classList.contains('def-align-right')) {
                                    var r2 = pop.getBoundingClientRect();
                                    if (r2.left < safeSide) {
                                        pop.classList.remove('def-align-right');
                                        pop.style.maxWidth = maxWidthLeft + 'px';
                                    }
                                }
                            });
                        });
                    })(clickedPopup, parentLookup);
                }
                return;
            }
            return;
        }
        
        // Debounce everything else
        if (clickTimer) {
            clearTimeout(clickTimer);
            clickTimer = null;
        }
        
        clickTimer = setTimeout(function() {
            handleSingleClick(e);
            clickTimer = null;
        }, 250);
    });
    
    // Double Click Handler
    document.addEventListener('dblclick', function(e) {
        console.log("Double Click detected at " + e.clientX + ", " + e.clientY);
        
        // Cancel pending single click
        if (clickTimer) {
            clearTimeout(clickTimer);
            clickTimer = null;
            console.log("Cancelled single click");
        }
        
        // Prevent default zoom if any
        e.preventDefault();
        e.stopPropagation();
        
        var range = document.caretRangeFromPoint(e.clientX, e.clientY);
        if (range && range.startContainer.nodeType === 3) {
            var textNode = range.startContainer;
            var offset = range.startOffset;
            var text = textNode.textContent;
            
            // Find sentence boundaries
            var sentenceStart = offset;
            while (sentenceStart > 0 && !/[.!?]/.test(text[sentenceStart - 1])) sentenceStart--;
            var sentenceEnd = offset;
            while (sentenceEnd < text.length && !/[.!?]/.test(text[sentenceEnd])) sentenceEnd++;
            var sentence = text.substring(sentenceStart, sentenceEnd).trim();
            
            console.log("Double click sentence: " + sentence);
            
            // Find closest ID
            var closestId = "";
            var parent = textNode.parentNode;
            while (parent && parent !== document.body) {
                if (parent.id) {
                    closestId = parent.id;
                    break;
                }
                parent = parent.parentNode;
            }
            console.log("Closest ID: " + closestId);
            
            if (window.Android && window.Android.onSentenceDoubleClicked) {
                window.Android.onSentenceDoubleClicked(sentence, closestId);
            }
        }
    });
})();
        """.trimIndent()

    /**
     * Returns JSON {percent, locator}. percent is the scroll offset divided by the scrollable
     * extent: horizontal when window.pageTurnMode is 'PAGINATION', vertical otherwise. For
     * example, scrollY 1500 with scrollHeight 4000 and clientHeight 1000 gives 1500/3000 = 0.5,
     * and a page that cannot scroll gives 0. The locator is chosen from the visible p, h1–h5 and
     * span.sentence elements in document order, an element without an id standing in for its first
     * descendant that has one. The first candidate becomes best; an id-bearing candidate replaces
     * an id-less best; any span replaces a non-span best. It records an XPath (the id when
     * present, else per-tag sibling indexes), 30 characters and the rounded viewport top.
     */
    fun getSaveProgressJs(): String = """
(function() {
    // Simple XPath generator
    function getXPath(element) {
        if (element.id !== '') return '//*[@id="' + element.id + '"]';
        if (element === document.body) return '/html/body';
        var ix = 0;
        var siblings = element.parentNode.childNodes;
        for (var i = 0; i < siblings.length; i++) {
            var sibling = siblings[i];
            if (sibling === element) return getXPath(element.parentNode) + '/' + element.tagName.toLowerCase() + '[' + (ix + 1) + ']';
            if (sibling.nodeType === 1 && sibling.tagName === element.tagName) ix++;
        }
    }

    var isPagination = window.pageTurnMode === 'PAGINATION';
    var percent = 0;
    
    if (isPagination) {
        var scrollLeft = window.scrollX;
        var docWidth = document.documentElement.scrollWidth - document.documentElement.clientWidth;
        percent = docWidth > 0 ? scrollLeft / docWidth : 0;
    } else {
        var scrollTop = window.scrollY;
        var docHeight = document.documentElement.scrollHeight - document.documentElement.clientHeight;
        percent = docHeight > 0 ? scrollTop / docHeight : 0;
    }
    
    var elements = document.querySelectorAll('p, h1, h2, h3, h4, h5, span.sentence');
    var locator = null;
    var bestElement = null;
    
    for (var i = 0; i < elements.length; i++) {
        var rect = elements[i].getBoundingClientRect();
        var isVisible = false;
        
        if (isPagination) {
            // Check horizontal visibility
            // Allow some margin of error (e.g. -10 to width+10)
            isVisible = rect.right > 0 && rect.left < window.innerWidth;
        } else {
            // Check vertical visibility
            isVisible = rect.bottom > 0 && rect.top < window.innerHeight;
        }
        
        // Find the first element that is visible
        if (isVisible) {
            // Check for ID on the element itself
            var hasId = elements[i].id && elements[i].id.length > 0;
            var candidate = elements[i];
            
            // If no ID, check children for ID
            if (!hasId) {
                var childWithId = elements[i].querySelector('[id]');
                if (childWithId) {
                    candidate = childWithId;
                    hasId = true;
                    console.log("ReaderJS: Found child with ID: " + candidate.id + " inside " + elements[i].tagName);
                }
            }

            console.log("ReaderJS: Candidate visible: " + candidate.tagName + " id='" + candidate.id + "' text='" + candidate.textContent.substring(0, 15) + "' rect.top=" + rect.top);
            
            if (!bestElement) {
                bestElement = candidate;
            } else if (hasId && (!bestElement.id || bestElement.id.length === 0)) {
                 // If we found an element WITH an ID, and the current best DOES NOT have an ID, replace it.
                 // This is the most critical fix: prioritize ANY element with an ID.
                 bestElement = candidate;
                 console.log("ReaderJS: Upgrading to element with ID: " + bestElement.id);
            } else if (bestElement.tagName !== 'SPAN' && candidate.tagName === 'SPAN') {
                // Prefer specific sentence (span) over block container (p/div)
                bestElement = candidate;
            }
        }
    }
    
    if (bestElement) {
         console.log("ReaderJS: Best element found for save: " + bestElement.tagName + " id=" + bestElement.id + " text=" + bestElement.textContent.substring(0, 20));
         locator = {
            xpath: getXPath(bestElement),
            text: bestElement.textContent.substring(0, 30).trim(),
            offset: Math.round(bestElement.getBoundingClientRect().top)
        };
    } else {
        console.log("ReaderJS: No suitable element found for save");
    }
    
    return JSON.stringify({
        percent: percent,
        locator: locator
    });
})();
    """.trimIndent()

    /**
     * percent and locatorJson are pasted into the script unquoted, so locatorJson must be JSON
     * text such as the save script returns. Kotlin's Float text, such as 0.5 or 1.0E-4, is also a
     * valid JavaScript number. When the XPath finds an element in scroll mode, the element is
     * aligned to the top and then scrolled back by the saved offset, so an offset of 120 puts it
     * 120 px down again, where it was when saved. In pagination the element snaps to the start of
     * its column instead. The element then flashes yellow for 2 s and fades back over 1 s. With no
     * locator, no XPath or no matching element, the percent is applied to the current scrollable
     * extent. Exceptions are logged and swallowed.
     */
    fun getRestoreProgressJs(percent: Float, locatorJson: String?): String {
        // A null locator becomes the literal null, so the script's locator test fails and it goes
        // straight to the percent scroll.
        val safeLocatorObj = locatorJson ?: "null"
        // Only the locator's xpath and offset fields are read here; the text field stored next to
        // them plays no part in restoring.
        return """
            (function() {
                var percent = $percent;
                var locator = $safeLocatorObj;
                console.log("ReaderJS: Restore requested. Percent: " + percent + ", Locator: " + JSON.stringify(locator));
                
                try {
                    var isPagination = window.pageTurnMode === 'PAGINATION';
                    
                    if (locator && locator.xpath) {
                        console.log("ReaderJS: Attempting XPath restore: " + locator.xpath);
                        var result = document.evaluate(locator.xpath, document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null);
                        var element = result.singleNodeValue;
                        if (element) {
                            console.log("ReaderJS: Element found, restoring position.");
                            
                            if (isPagination) {
                                // For pagination, snap to the start of the element horizontally
                                element.scrollIntoView({behavior: 'auto', inline: 'start', block: 'start'});
                            } else {
                                // Align element to top
                                element.scrollIntoView({behavior: 'auto', block: 'start'});
                                
                                // Apply offset if available
                                if (locator.offset !== undefined) {
                                    console.log("ReaderJS: Applying offset: " + locator.offset);
                                    window.scrollBy(0, -locator.offset);
                                } else {
                                    // Fallback for legacy locators
                                    element.scrollIntoView({behavior: 'smooth', block: 'center'});
                                }
                            }

                            var originalBg = element.style.backgroundColor;
                            element.style.backgroundColor = 'rgba(255, 235, 59, 0.5)';
                            setTimeout(function() { 
                                element.style.transition = 'background-color 1s'; 
                                element.style.backgroundColor = originalBg; 
                            }, 2000);
                            return;
                        } else {
                            console.log("ReaderJS: Element not found for XPath.");
                        }
                    }
                    // Fallback
                    console.log("ReaderJS: Fallback to percent scroll.");
                    if (isPagination) {
                        var docWidth = document.documentElement.scrollWidth - document.documentElement.clientWidth;
                        window.scrollTo(percent * docWidth, 0);
                    } else {
                        var docHeight = document.documentElement.scrollHeight - document.documentElement.clientHeight;
                        window.scrollTo(0, percent * docHeight);
                    }
                } catch(e) { console.error("ReaderJS: Restore error", e); }
            })();
        """.trimIndent()
    }

    /**
     * The script first unwraps every existing .intensive-reading-highlight, so running it again
     * for a chapter replaces the highlights rather than stacking them. It then snapshots all text
     * nodes under body. For each reading, in list order, it wraps the first occurrence of the
     * exact, case-sensitive text that lies wholly inside one text node; text split across nodes,
     * for example by an inline tag, is not found. Nodes whose parent is already a highlight or a
     * lookup-word span are passed over. A click on a new span stops propagation, so the
     * document-level word-click handlers do not also run, and it calls Android.onSentenceSelected
     * with the text and an empty context.
     */
    fun getRestoreIntensiveReadingsJs(chapterIntensiveReadings: List<IntensiveReading>): String {
        // org.json escapes quotes, backslashes and control characters, so the array's text can be
        // placed into the script as the array literal assigned to readings without further
        // quoting.
        val jsonArray = JSONArray()
        // Each reading becomes one {text, id} object, and the order of the list is kept; the
        // script handles readings in that order, one after another.
        chapterIntensiveReadings.forEach {
            val obj = JSONObject()
            // The text is searched with indexOf, so it has to match the page text exactly,
            // including case, spacing and punctuation.
            obj.put("text", it.originalText)
            // The id is stored on the highlight span only as data-id; the span's click handler
            // passes the text, not the id, to native code.
            obj.put("id", it.id)
            jsonArray.put(obj)
        }
        // Compact JSON on a single line, embedded as the value of var readings.
        val jsonStr = jsonArray.toString()
        // Because the match lies inside one text node, deleting the range and inserting a span
        // that holds the same text leaves the visible words unchanged. The original node keeps the
        // text before the match, and a new sibling text node receives the text after it.
        return """
            (function() {
                var readings = $jsonStr;
                
                // Clear existing highlights first to avoid duplicates
                var existing = document.querySelectorAll('.intensive-reading-highlight');
                existing.forEach(function(el) {
                    var parent = el.parentNode;
                    while (el.firstChild) parent.insertBefore(el.firstChild, el);
                    parent.removeChild(el);
                });

                var treeWalker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
                var textNodes = [];
                while(treeWalker.nextNode()) textNodes.push(treeWalker.currentNode);
                
                readings.forEach(function(item) {
                    var searchText = item.text;
                    for (var i = 0; i < textNodes.length; i++) {
                        var node = textNodes[i];
                        var content = node.textContent;
                        var index = content.indexOf(searchText);
                        
                        if (index !== -1) {
                            // Found match (simple case: fully contained in one node)
                            // Complex case (spanning nodes) is harder, assuming simple for now as phrases are short
                            
                            // Avoid re-highlighting inside existing highlights
                            if (node.parentNode.classList.contains('intensive-reading-highlight') || 
                                node.parentNode.classList.contains('lookup-word')) {
                                continue;
                            }

                            var range = document.createRange();
                            range.setStart(node, index);
                            range.setEnd(node, index + searchText.length);
                            
                            var span = document.createElement('span');
                            span.className = 'intensive-reading-highlight';
                            span.dataset.id = item.id;
                            span.textContent = searchText;
                            
                            // Click to open
                            span.addEventListener('click', function(e) {
                                e.stopPropagation();
                                // Trigger open sheet
                                if (window.Android && window.Android.onSentenceSelected) {
                                    window.Android.onSentenceSelected(searchText, ""); // Context empty for now
                                }
                            });
                            
                            range.deleteContents();
                            range.insertNode(span);
                            break; // Found one instance, move to next reading
                        }
                    }
                });
            })();
        """.trimIndent()
    }

    /** The path on the page's own server where the page's AI lookup asks the app (ReadiumReaderScreen). */
    const val AI_LOOKUP_PATH = "/onebook-ai-lookup"

    /** Escape for embedding in single-quoted JS string. */
    private fun escapeJsString(s: String): String =
        s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ")

    /**
     * Returns JS that sets window.__OneBookReadium and window.__OneBookAiConfig and defines
     * __OneBookShowErrorSheet and __OneBookFetchLookup, which asks the configured AI endpoint
     * for a word definition, shows it under the word and hands it to the native side. The request
     * goes through the app at AI_LOOKUP_PATH, which adds the API key: the key never enters the
     * page, where the book's own scripts could read it.
     */
    fun getReadiumJsLookupScript(settings: ReaderSettings): String {
        // Uses the first selected model id when it is not blank, otherwise the hard-coded default.
        // escapeJsString doubles backslashes before it escapes apostrophes. In the other order,
        // the backslash added in front of each apostrophe would itself be doubled and would then
        // end the string early. Line breaks become spaces because a single-quoted JavaScript
        // string cannot contain them. For example, it's becomes it\'s and a\b becomes a\\b inside
        // model: '...'.
        val model = escapeJsString(settings.aiSelectedModels.firstOrNull()?.takeIf { it.isNotBlank() } ?: "Qwen/Qwen2.5-7B-Instruct")
        // defLang goes through the same escaping and ends up as window.__OneBookAiConfig.defLang
        // for the page's scripts to read.
        val defLang = escapeJsString(settings.aiDefinitionLanguage)
        return """
            (function(){
                window.__OneBookReadium = true;
                window.__OneBookAiConfig = { hasKey: ${settings.aiApiKey.isNotEmpty()}, model: '${model}', defLang: '${defLang}' };
                window.__OneBookShowErrorSheet = function(lookupId, message) {
                    var el = document.getElementById(lookupId);
                    if (el) {
                        var parent = el.parentNode;
                        var popupEl = el.querySelector('.definition-popup');
                        if (popupEl) popupEl.remove();
                        while (el.firstChild) parent.insertBefore(el.firstChild, el);
                        parent.removeChild(el);
                    }
                    var sheet = document.getElementById('onebook-error-sheet');
                    if (sheet) sheet.remove();
                    sheet = document.createElement('div');
                    sheet.id = 'onebook-error-sheet';
                    sheet.style.cssText = 'position:fixed;top:0;right:12px;max-width:78%;padding:12px 16px;font-size:14px;z-index:2147483647;border:1px solid #f8bbd0;border-radius:0 0 8px 8px;box-shadow:0 2px 12px rgba(0,0,0,0.12);transform:translateX(120%);transition:transform 0.25s ease-out;display:flex;align-items:flex-start;';
                    sheet.style.setProperty('background', '#fce4ec', 'important');
                    sheet.style.setProperty('color', '#c62828', 'important');
                    var icon = document.createElement('span');
                    icon.textContent = '!';
                    icon.style.cssText = 'font-size:18px;font-weight:bold;margin-right:8px;flex-shrink:0;line-height:1.3;';
                    icon.style.setProperty('color', '#c62828', 'important');
                    var text = document.createElement('span');
                    text.textContent = message;
                    text.style.setProperty('color', '#c62828', 'important');
                    sheet.appendChild(icon);
                    sheet.appendChild(text);
                    document.body.appendChild(sheet);
                    requestAnimationFrame(function(){ sheet.style.transform = 'translateX(0)'; });
                    setTimeout(function(){ sheet.style.transform = 'translateX(120%)'; setTimeout(function(){ if (sheet.parentNode) sheet.remove(); }, 260); }, 3000);
                };
                window.__OneBookFetchLookup = function(word, sentence, lookupId) {
                    var config = window.__OneBookAiConfig;
                    function notifyResult(ok, msg) {
                        var s = 'OneBook Lookup result: success=' + ok + ' word=' + (word || '') + ' message=' + ((msg || '').substring(0, 300));
                        try { console.log(s); } catch(x) {}
                        try { if (window.Android && window.Android.onReadiumLookupResult) window.Android.onReadiumLookupResult(ok, word, msg || ''); } catch(x) {}
                    }
                    if (!config || !config.hasKey) {
                        notifyResult(false, '请先到\'配置\'里配置您的key才能使用AI功能');
                        requestAnimationFrame(function() { window.__OneBookShowErrorSheet(lookupId, '请先到\'配置\'里配置您的key才能使用AI功能'); });
                        return;
                    }
                    var url = '$AI_LOOKUP_PATH';
                    var prompt = 'Context: "' + (sentence || '').replace(/"/g, '\\"') + '"\nWord: "' + (word || '').replace(/"/g, '\\"') + '"\n\nReturn one JSON object with keys: phonetic_uk, phonetic_us, part_of_speech, definition_cn, definition_en, word_root, common_phrases, difficulty, category.\n- phonetic_uk: British IPA with slashes e.g. /ɪkˈsept/\n- phonetic_us: American IPA with slashes e.g. /ɪkˈsɛpt/\n- part_of_speech: e.g. prep., v., adj.\n- definition_cn: Chinese gloss for this context\n- definition_en: English gloss (not just the headword)\n- word_root: etymology/root if clear, else ""\n- common_phrases: 2-5 collocations separated by semicolons, else ""\n- difficulty: CEFR A1–C2\n- category: CET4, IELTS, General, etc.\nReturn only JSON, no markdown.';
                    var body = JSON.stringify({ model: config.model, messages: [{ role: 'user', content: prompt }], temperature: 0.3, response_format: { type: 'json_object' } });
                    var ctrl = new AbortController();
                    var t = setTimeout(function(){ ctrl.abort(); }, 5000);
                    fetch(url + '?body=' + encodeURIComponent(body), { signal: ctrl.signal })
                        .then(function(r) {
                            clearTimeout(t);
                            if (r.status === 401) { notifyResult(false, '401 请检查 API 配置'); requestAnimationFrame(function(){ window.__OneBookShowErrorSheet(lookupId, '请检查 API 配置'); }); return; }
                            if (r.status === 429) { notifyResult(false, '429 请求过于频繁'); requestAnimationFrame(function(){ window.__OneBookShowErrorSheet(lookupId, '请求过于频繁，请稍后再试'); }); return; }
                            if (!r.ok) { notifyResult(false, 'HTTP ' + r.status); requestAnimationFrame(function(){ window.__OneBookShowErrorSheet(lookupId, '请求失败'); }); return; }
                            return r.json();
                        })
                        .then(function(data) {
                            // An error status was reported above and gave no data
                            if (data === undefined) return;
                            if (!data || !data.choices || !data.choices[0]) { notifyResult(false, '未返回结果'); requestAnimationFrame(function(){ window.__OneBookShowErrorSheet(lookupId, '未返回结果'); }); return; }
                            var content = data.choices[0].message.content;
                            var j = {};
                            try { j = typeof content === 'string' ? JSON.parse(content) : content; } catch(e) { notifyResult(false, '解析失败'); requestAnimationFrame(function(){ window.__OneBookShowErrorSheet(lookupId, '解析失败'); }); return; }
                            var pos = (j.part_of_speech || '').trim();
                            var phonUk = (j.phonetic_uk || '').trim();
                            var phonUs = (j.phonetic_us || '').trim();
                            var legPh = (j.phonetic || '').trim();
                            if (!phonUk && !phonUs && legPh) phonUk = legPh;
                            var cn = (j.definition_cn || '').trim();
                            var en = (j.definition_en || '').trim();
                            var wordRoot = (j.word_root || '').trim();
                            var commonPh = (j.common_phrases || '').trim();
                            var difficulty = (j.difficulty || '').trim();
                            var category = (j.category || '').trim();
                            var wordLower = (word || '').toLowerCase();
                            var enOk = en && en.trim().toLowerCase() !== wordLower;
                            var useEn = config.defLang === 'English';
                            var phonLine = '';
                            if (phonUk && phonUs) phonLine = '英 ' + phonUk + '  美 ' + phonUs;
                            else if (phonUk) phonLine = '英 ' + phonUk;
                            else if (phonUs) phonLine = '美 ' + phonUs;
                            var lines = [];
                            if (phonLine) lines.push(phonLine);
                            lines.push('中文释义：' + (pos ? pos + ' ' : '') + (cn || '—'));
                            lines.push('英文释义：' + (pos ? pos + ' ' : '') + (en || '—'));
                            if (wordRoot) lines.push('词根：' + wordRoot);
                            if (commonPh) lines.push('常见短语搭配：' + commonPh);
                            var fullDisplay = lines.join('\n');
                            notifyResult(true, fullDisplay);
                            try {
                                var payload = JSON.stringify({ word: word || '', sentence: sentence || '', lookupId: lookupId || '', partOfSpeech: pos, phonetic: phonUk || phonUs, definitionCn: cn, definitionEn: en, difficulty: difficulty, category: category });
                                var enc = btoa(unescape(encodeURIComponent(payload)));
                                var ifr = document.createElement('iframe');
                                ifr.style.cssText = 'position:absolute;width:0;height:0;border:none;visibility:hidden';
                                ifr.src = 'onebook://persist#' + enc;
                                (document.body || document.documentElement).appendChild(ifr);
                                setTimeout(function() { try { ifr.remove(); } catch(e) {} }, 200);
                            } catch(x) {}
                            var el = document.getElementById(lookupId);
                            if (el) {
                                el.dataset.cn = cn;
                                el.dataset.en = en;
                                if (phonUk) el.dataset.phoneticUk = phonUk;
                                if (phonUs) el.dataset.phoneticUs = phonUs;
                                if (wordRoot) el.dataset.wordRoot = wordRoot;
                                if (commonPh) el.dataset.commonPhrases = commonPh;
                                delete el.dataset.loading;
                                el.classList.add('lookup-word-active');
                                var pop = el.querySelector('.definition-popup');
                                if (pop) pop.remove();
                                pop = document.createElement('span');
                                pop.className = 'definition-popup';
                                pop.style.whiteSpace = 'pre-line';
                                var maxLen = Math.max(24, ((word || '').length) * 3);
                                if (fullDisplay.length > maxLen) {
                                    pop.textContent = fullDisplay.substring(0, maxLen - 1) + '\u2026';
                                    pop.dataset.defFull = fullDisplay;
                                    pop.classList.add('def-truncated');
                                } else {
                                    pop.textContent = fullDisplay;
                                }
                                el.appendChild(pop);
                                var rect = el.getBoundingClientRect();
                                var w = document.body.clientWidth || 400;
                                if (rect.left > w * 0.6) { el.classList.add('popup-right-align'); el.classList.remove('popup-left-align'); }
                                else if (rect.left < w * 0.2) { el.classList.add('popup-left-align'); el.classList.remove('popup-right-align'); }
                                else { el.classList.remove('popup-right-align'); el.classList.remove('popup-left-align'); }
                            }
                        })
                        .catch(function(e) {
                            clearTimeout(t);
                            var msg = (e && e.name === 'AbortError') ? '请求超时' : (e && e.message ? e.message : '请求失败，请检查网络或配置');
                            notifyResult(false, msg);
                            requestAnimationFrame(function() { window.__OneBookShowErrorSheet(lookupId, (e && e.name === 'AbortError') ? '请求超时' : '请求失败，请检查网络或配置'); });
                        });
                };
            })();
        """.trimIndent()
    }

    /**
     * Returns, in order, a light-gray popup background, near-black popup text and black shorthand
     * text. The triple is the same for every theme, because the page background is accepted but
     * not read.
     */
    private fun popupColorsFromTheme(
        @Suppress("UNUSED_PARAMETER") pageBackgroundHex: String
    ): Triple<String, String, String> =
        Triple("#F5F5F5", "#111111", "#000000")

    /**
     * Chooses between two style sheets. The full one below also sets body padding, typography,
     * headings, images and theme colors. The Readium-only one sets only highlight and popup rules
     * plus a top padding. density scales only the vertical body padding here; side margins are
     * written as raw CSS pixels.
     */
    fun getSettingsCss(settings: ReaderSettings, density: Float, forReadium: Boolean = false): String {
        // Returns before any of the body, font, heading or image rules below are built, so on this
        // path none of those overrides reach the page.
        if (forReadium) return getSettingsCssReadiumOnly(settings, density)
        // Vertical padding is 50 × density, truncated to an integer: density 2.75 gives 137 px at
        // both top and bottom.
        val paddingPx = (50 * density).toInt()
        // Font size becomes a body percentage at four percent per step: fontSize 25 gives 100%, 30
        // gives 120%. Paragraphs and other block containers are then set to 1em, so they follow
        // this size.
        val fontSizePx = settings.fontSize * 4
        // These paddings are marked !important, so they override normal declarations in the book's
        // own stylesheet for body, whatever their order or specificity.
        val layoutStyle = """
            body {
                padding-top: ${paddingPx}px !important;
                padding-bottom: ${paddingPx}px !important;
                padding-left: ${settings.sideMargin}px !important;
                padding-right: ${settings.sideMargin}px !important;
            }
            """
        // Annotation size ∝ 18 * (spacing/100); popup colors = light gray bg, near-black text
        val annotationFontSizePx = 18 * (settings.annotationSpacing / 100f)
        // popupBg and popupColor color the popup card and the def-cn and def-en lines of this
        // sheet.
        val (popupBg, popupColor, shorthandColor) = popupColorsFromTheme(settings.theme.backgroundColor)
        // Popups hang below their word at top 110% and are centered with left 50% plus
        // translateX(-50%). The popup-right-align and popup-left-align classes, set by the click
        // and lookup scripts from the word's position, pin a popup to one edge instead and drop
        // the transform. The annotation size is a Float, so spacing 100 gives 18.0px and 50 gives
        // 9.0px, both valid CSS. Popup text is sized in pixels, so it does not follow the body
        // percentage. lookup-word spans sit at z-index 100 and popups at 999, so a popup covers
        // neighbouring annotated words.
        return """
            $layoutStyle
            
            body {
                font-family: "${settings.fontFamily.cssValue}" !important;
                font-size: ${fontSizePx}% !important;
                line-height: ${settings.lineHeight} !important;
                text-align: ${settings.textAlignment.cssValue} !important;
                background-color: ${settings.theme.backgroundColor} !important;
                color: ${settings.theme.textColor} !important;
            }
            
            /* Force common text containers to inherit body font size, family and alignment */
            p, div, span, li, blockquote, pre, td, th {
                font-family: inherit !important;
                line-height: inherit !important;
                color: inherit !important;
                text-align: inherit !important;
            }
            
            /* Force 1em font-size to reset absolute values (like 14pt) to match body size */
            /* Exclude span to allow relative sizing (like sup/sub) to work naturally */
            p, div, li, blockquote, td, th {
                font-size: 1em !important;
            }
            
            /* Headings: Allow scaling but force relative units based on body size */
            h1 { font-size: 1.5em !important; }
            h2 { font-size: 1.4em !important; }
            h3 { font-size: 1.3em !important; }
            h4 { font-size: 1.2em !important; }
            h5 { font-size: 1.1em !important; }
            h6 { font-size: 1em !important; }
            
            /* Ensure images fit the screen */
            img, svg, image {
                max-width: 100% !important;
                height: auto !important;
            }
            
            /* Audio Highlight */
            .audio-highlight { background-color: #FFF176; color: black; transition: background-color 0.3s; }
            
            /* Unified Card Style for Collected Words and CEFR Highlights */
            .lookup-word {
                position: relative;
                cursor: pointer;
                border-bottom: 1px dotted #757575 !important;
                display: inline;
                padding-bottom: 2px !important;
                text-decoration: none;
                z-index: 100;
                font-weight: bold !important;
                color: black !important;
                break-inside: avoid;
                page-break-inside: avoid;
            }

            .lookup-phrase {
                position: relative;
                cursor: pointer;
                border-bottom: none !important;
                background-color: rgba(255, 182, 193, 0.4); /* Light Pink with transparency */
                display: inline;
                padding-bottom: 0px;
                text-decoration: none;
                z-index: 99;
                color: inherit !important;
                font-weight: inherit !important;
                border-radius: 4px;
                padding: 2px 4px;
                margin: 0 -4px; /* Compensate for padding to maintain text flow */
            }

            .cefr-highlight {
                position: relative;
                cursor: pointer;
                border-bottom: 1px dotted !important;
                display: inline;
                padding-bottom: 2px !important;
                text-decoration: none;
                break-inside: avoid;
                page-break-inside: avoid;
            }
            
            .lookup-word-active { border-bottom: 1px solid black !important; }
            
            .intensive-reading-highlight {
                border-bottom: 2px solid #4CAF50;
                cursor: pointer;
                color: inherit;
            }
            
            .intensive-reading-btn {
                position: absolute;
                background: #2196F3;
                color: white;
                padding: 8px 12px;
                border-radius: 4px;
                font-size: 14px;
                z-index: 9999;
                cursor: pointer;
                box-shadow: 0 2px 5px rgba(0,0,0,0.3);
                pointer-events: auto;
                user-select: none;
            }
            
            .definition-popup, .cefr-def {
                position: absolute;
                top: 110%;
                bottom: auto;
                left: 50%;
                transform: translateX(-50%);
                background: ${popupBg} !important;
                color: ${popupColor} !important;
                border: none !important;
                border-radius: 8px;
                box-shadow: 0 4px 12px rgba(0,0,0,0.35) !important;
                padding: 6px 10px;
                font-size: ${annotationFontSizePx}px;
                line-height: 1.3;
                white-space: normal;
                z-index: 999;
                margin-top: 0.35em;
                margin-bottom: 0;
                font-weight: normal;
                min-width: 80px;
                max-width: 260px;
                text-align: left;
                display: inline-block;
                text-indent: 0 !important;
                box-sizing: border-box;
                break-inside: avoid;
                page-break-inside: avoid;
            }
            .definition-popup.def-truncated, .cefr-def.def-truncated { cursor: pointer; }
            .definition-popup::after, .cefr-def::after {
                content: none;
            }
            .definition-popup.def-expanded, .cefr-def.def-expanded { white-space: pre-line !important; }
            .popup-right-align .definition-popup, .popup-right-align .cefr-def { left: auto !important; right: 0 !important; transform: none !important; text-align: left; }
            .popup-left-align .definition-popup, .popup-left-align .cefr-def { left: 0 !important; transform: none !important; text-align: left; }
            
            .def-cn { display: block; font-weight: bold; color: ${popupColor} !important; margin-bottom: 0; border-bottom: none; padding-bottom: 0; }
            .def-en { display: block; color: ${popupColor} !important; font-size: 0.9em; opacity: 0.9; }
            
        """.trimIndent()
    }

    /**
     * Because annotationSpacing is clamped with Int bounds, the size uses integer arithmetic and
     * truncates. A spacing of 80 or less gives 5 px. A spacing of 140 gives 60 × 9 / 120 = 4 (4.5
     * truncated) + 5 = 9 px. A spacing of 200 or more gives 14 px, the ceiling. So the range
     * 80–200 maps onto 5–14 px, and values outside it are pinned to the nearer end.
     */
    private fun getSettingsCssReadiumOnly(settings: ReaderSettings, density: Float): String {
        // Readium: annotation font = 5px (min) + 9px*(spacing-80)/120; popup text fixed black (#000000)
        val annotationFontSizePx = (settings.annotationSpacing - 80).coerceIn(0, 120) * 9 / 120 + 5
        // All three colors are used here: shorthandColor for the collapsed one-line annotation,
        // popupBg and popupColor for the expanded card and the def-cn and def-en lines.
        val (popupBg, popupColor, shorthandColor) = popupColorsFromTheme(settings.theme.backgroundColor)
        // Collapsed popups are bare, non-wrapping text at left 0 under the word. Adding
        // def-expanded turns one into a card up to min(90vw, 420px) wide; the plain 90vw
        // declaration before it still caps the width in engines that reject min().
        // def-popup-expanded lifts the word span to the 32-bit maximum z-index, so the open card
        // covers neighbouring annotated words, and def-align-right pins the card to the word's
        // right edge. The click scripts also set an inline max-width on the expanded popup, which
        // overrides this sheet's cap because the cap is not !important.
        return """
            body { padding-top: 3em !important; }
            .audio-highlight { background-color: #FFF176; color: black; transition: background-color 0.3s; }
            .lookup-word {
                position: relative;
                cursor: pointer;
                border-bottom: 1px dotted #757575 !important;
                display: inline;
                padding-bottom: 2px !important;
                text-decoration: none;
                z-index: 100;
                font-weight: bold !important;
                color: inherit !important;
                break-inside: avoid;
                page-break-inside: avoid;
                margin-top: 1.5em;
            }
            .lookup-phrase {
                position: relative;
                cursor: pointer;
                border-bottom: none !important;
                background-color: rgba(255, 182, 193, 0.4);
                display: inline;
                padding-bottom: 0px;
                text-decoration: none;
                z-index: 99;
                color: inherit !important;
                font-weight: inherit !important;
                border-radius: 4px;
                padding: 2px 4px;
                margin: 0 -4px;
            }
            .cefr-highlight {
                position: relative;
                cursor: pointer;
                border-bottom: 1px dotted !important;
                display: inline;
                text-decoration: none;
                break-inside: avoid;
                page-break-inside: avoid;
                margin-top: 1.5em;
                padding-bottom: 2px !important;
            }
            .saved-vocab {
                font-weight: bold !important;
                cursor: pointer;
                display: inline;
                text-decoration: none;
                break-inside: avoid;
                page-break-inside: avoid;
                margin-top: 1.5em;
                border-bottom: 1px dotted !important; /* MATCH CEFR EXACTLY */
                padding-bottom: 2px !important;
            }
            .lookup-word-active { border-bottom: 1px solid currentColor !important; }
            .intensive-reading-highlight {
                border-bottom: 2px solid #4CAF50;
                cursor: pointer;
                color: inherit;
            }
            .intensive-reading-btn {
                position: absolute;
                background: #2196F3;
                color: white;
                padding: 8px 12px;
                border-radius: 4px;
                font-size: 0.875rem;
                z-index: 9999;
                cursor: pointer;
                box-shadow: 0 2px 5px rgba(0,0,0,0.3);
                pointer-events: auto;
                user-select: none;
            }
            .definition-popup, .cefr-def {
                position: absolute;
                top: 110%;
                bottom: auto;
                left: 0;
                transform: none;
                background: transparent !important;
                background-color: transparent !important;
                border: none !important;
                border-radius: 0;
                box-shadow: none !important;
                padding: 0;
                font-size: ${annotationFontSizePx}px !important;
                line-height: 1.2;
                white-space: nowrap;
                z-index: 999;
                margin-top: 0.2em;
                margin-bottom: 0;
                font-weight: normal;
                min-width: auto;
                max-width: none;
                text-align: left;
                display: inline-block;
                text-indent: 0 !important;
                color: ${shorthandColor} !important;
                break-inside: avoid;
                page-break-inside: avoid;
            }
            .lookup-word.def-popup-expanded, .cefr-highlight.def-popup-expanded {
                z-index: 2147483647 !important;
                position: relative;
            }
            .definition-popup.def-expanded, .cefr-def.def-expanded {
                top: 110% !important;
                bottom: auto !important;
                margin-top: 0.35em !important;
                margin-bottom: 0 !important;
                background: ${popupBg} !important;
                background-color: ${popupBg} !important;
                opacity: 1 !important;
                color: ${popupColor} !important;
                border-radius: 8px;
                box-shadow: 0 4px 12px rgba(0,0,0,0.2) !important;
                padding: 8px 12px;
                line-height: 1.3;
                white-space: pre-line;
                word-break: break-word;
                min-width: 80px;
                width: max-content;
                max-width: 90vw;
                max-width: min(90vw, 420px);
                z-index: 2147483647 !important;
            }
            .definition-popup.def-expanded.def-below, .cefr-def.def-expanded.def-below {
                bottom: auto !important;
                top: 110% !important;
                margin-bottom: 0 !important;
                margin-top: 0.35em !important;
            }
            .definition-popup.def-expanded.def-align-right, .cefr-def.def-expanded.def-align-right {
                left: auto !important;
                right: 0 !important;
            }
            .definition-popup.def-truncated, .cefr-def.def-truncated { cursor: pointer; }
            .definition-popup::after, .cefr-def::after { content: none; }
            .definition-popup .def-cn, .cefr-def .def-cn { font-size: inherit !important; }
            .def-cn { display: block; font-weight: bold; color: ${popupColor} !important; margin-bottom: 0; border-bottom: none; padding-bottom: 0; }
            .def-en { display: block; color: ${popupColor} !important; font-size: 0.9em; opacity: 0.9; }
            .popup-right-align .definition-popup, .popup-right-align .cefr-def {
                left: auto !important;
                right: 0 !important;
                text-align: left;
            }
            .popup-left-align .definition-popup, .popup-left-align .cefr-def {
                left: 0 !important;
                transform: none !important;
                text-align: left;
            }
            .definition-popup.def-below, .cefr-def.def-below {
                bottom: auto !important;
                top: 110% !important;
                margin-bottom: 0 !important;
                margin-top: 0.2em !important;
            }
        """.trimIndent()
    }

    /**
     * Post-fix: after layout, any definition popup that (almost) touches the top of the viewport
     * gets class "def-below" so it should open downward. Run in main doc and any iframes (Readium).
     */
    fun getFixFirstLineDefinitionsJs(): String = """
(function fixFirstLineDefinitions() {
    var threshold = 56;
    function runInDoc(doc) {
        if (!doc || !doc.querySelectorAll) return;
        try {
            var all = doc.querySelectorAll('.lookup-word .definition-popup, .lookup-word .cefr-def, .cefr-highlight .definition-popup, .cefr-highlight .cefr-def');
            for (var i = 0; i < all.length; i++) {
                var def = all[i];
                var rect = def.getBoundingClientRect();
                if (rect.top < threshold) def.classList.add('def-below');
                else def.classList.remove('def-below');
            }
        } catch (e) {}
    }
    function run() {
        runInDoc(document);
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var j = 0; j < iframes.length; j++) {
                var f = iframes[j];
                if (f.contentDocument) runInDoc(f.contentDocument);
            }
        } catch (e2) {}
    }
    run();
    setTimeout(run, 120);
    setTimeout(run, 400);
    setTimeout(run, 800);
    setTimeout(run, 1500);
    if (typeof window !== 'undefined') {
        window.addEventListener('resize', run);
        window.addEventListener('orientationchange', function() { setTimeout(run, 300); });
    }
})();
    """.trimIndent()

    /**
     * Reuses one style element, id onebook-style-override, and replaces its text, so repeated
     * calls overwrite the previous sheet instead of stacking. Every popup-building step reads
     * aiDefinitionLanguage. The save and restore scripts read pageTurnMode and treat any value
     * other than PAGINATION as vertical scrolling, so the setting's string form must be exactly
     * PAGINATION for paged mode. Existing popups are then rebuilt in the chosen language with the
     * max(6, 2 × word length) rule. For example, 'era' allows 6 characters, so 'n. a long period'
     * shows 'n. a ' plus an ellipsis and keeps the full text in data-def-full. English text equal
     * to the word falls back to Chinese.
     */
    fun getSettingsInjectionJs(css: String, settings: ReaderSettings): String {
        // Popups are rebuilt only when their direct parent carries data-cn or data-en. A parent
        // with neither, such as the span of a newly tapped word still showing its Analyzing
        // placeholder, keeps its popup text unchanged.
        return """
            (function() {
                try {
                    console.log("Applying Settings CSS...");
                    var styleId = 'onebook-style-override';
                    var style = document.getElementById(styleId);
                    if (!style) {
                        style = document.createElement('style');
                        style.id = styleId;
                        document.head.appendChild(style);
                    }
                    style.textContent = `$css`;
                    console.log("Settings CSS applied successfully.");
                    
                    // Global Language Setting
                    window.aiDefinitionLanguage = '${settings.aiDefinitionLanguage}';
                    window.pageTurnMode = '${settings.pageTurnMode}';
                    
                    // Update existing popups immediately (single text only, truncation by word length)
                    var allPopups = document.querySelectorAll('.definition-popup, .cefr-def');
                    allPopups.forEach(function(popup) {
                        var parent = popup.parentNode;
                        if (parent && (parent.dataset.cn != null || parent.dataset.en != null)) {
                            var clone = parent.cloneNode(true);
                            while (true) {
                                var popInClone = clone.querySelector('.definition-popup') || clone.querySelector('.cefr-def');
                                if (!popInClone) break;
                                popInClone.remove();
                            }
                            var word = clone.textContent.trim();
                            var fullContent = (window.aiDefinitionLanguage === 'English') ? (parent.dataset.en || '') : (parent.dataset.cn || '');
                            if (window.aiDefinitionLanguage === 'English' && word && fullContent.trim().toLowerCase() === word.trim().toLowerCase()) fullContent = parent.dataset.cn || '';
                            // Support both real newlines and literal "\n"
                            fullContent = (fullContent || '').replace(/\\n/g, '\n');
                            var maxLen = Math.max(6, word.length * 2);
                            var showText = fullContent.length > maxLen ? fullContent.substring(0, maxLen - 1) + '\u2026' : fullContent;
                            popup.textContent = showText;
                            if (fullContent.length > maxLen) { popup.dataset.defFull = fullContent; popup.classList.add('def-truncated'); }
                            else { delete popup.dataset.defFull; popup.classList.remove('def-truncated'); }
                        }
                    });
                } catch (e) {
                    console.error("Error applying settings CSS:", e);
                }
            })();
        """.trimIndent()
    }

    /**
     * Native reply to a lookup started by a click script, addressed by the span's id. It stores
     * both definitions in data-cn and data-en. It deletes data-loading, so neither the 5 s timeout
     * nor the loading guard on taps treats the span as pending any more. It then replaces the
     * Analyzing popup. That popup is removed before the word is read from textContent; otherwise
     * its text would inflate the word length. The limit is the word's own length: for 'cat', 'n.
     * 猫' (4 characters) shows 'n.' plus an ellipsis, while for 'elephant' a 5-character text is
     * shown whole.
     */
    fun getWordDefinitionJs(
        lookupId: String,
        definitionCn: String,
        definitionEn: String,
        displayContent: String
    ): String {
        // JSONObject.quote returns a complete double-quoted string with quotes, backslashes and
        // control characters escaped. The id and both definitions can therefore be embedded as
        // JavaScript string expressions directly. An id that matches no element only logs an
        // error.
        val idLiteral = JSONObject.quote(lookupId)
        // displayContent is what the popup shows, separate from data-cn and data-en. Later
        // rebuilds, on a language switch or when an expanded popup collapses, recompute the text
        // from those data attributes instead.
        return """
            (function() {
                var element = document.getElementById($idLiteral);
                if (element) {
                    // Store full data in dataset for toggling/persistence
                    element.dataset.cn = ${JSONObject.quote(definitionCn)};
                    element.dataset.en = ${JSONObject.quote(definitionEn)};
                    
                    // Clear loading state
                    delete element.dataset.loading;
                    
                    // Add underline class
                    element.classList.add('lookup-word-active');
                    
                    // Remove existing popup if any
                    var existingPopup = element.querySelector('.definition-popup');
                    if (existingPopup) {
                        existingPopup.remove();
                    }
                    
                    var fullContent = ${JSONObject.quote(displayContent)}.trim();
                    fullContent = (fullContent || '').replace(/\\n/g, '\n');
                    var word = element.textContent.trim();
                    var maxLen = word.length;
                    var showText = fullContent.length > maxLen ? fullContent.substring(0, maxLen - 1) + '\u2026' : fullContent;
                    
                    var popup = document.createElement('span');
                    popup.className = 'definition-popup';
                    popup.textContent = showText;
                    if (fullContent.length > maxLen) {
                        popup.dataset.defFull = fullContent;
                        popup.classList.add('def-truncated');
                    }
                    element.appendChild(popup);
                    
                    // Auto-align popup if on the right side of the screen
                    var rect = element.getBoundingClientRect();
                    var screenWidth = document.body.clientWidth;
                    if (rect.left > screenWidth * 0.6) {
                        // keep left-aligned
                    } else {
                        // keep left-aligned
                    }
                } else {
                    console.error("Element not found: " + $idLiteral);
                }
            })();
        """.trimIndent()
    }

    /**
     * Unwraps the lookup span: each child node is moved, in order, in front of it, and the emptied
     * span is removed, so the word rejoins the surrounding text. A missing id does nothing.
     * getCleanupPopupJs differs only in deleting the .definition-popup child before unwrapping.
     */
    fun getClearLookupJs(lookupId: String): String {
        // The id goes through JSONObject.quote, so any characters it contains reach getElementById
        // unchanged as a valid string literal.
        return """
            (function() {
                var el = document.getElementById(${JSONObject.quote(lookupId)});
                if (el) {
                    var parent = el.parentNode;
                    while (el.firstChild) {
                        parent.insertBefore(el.firstChild, el);
                    }
                    parent.removeChild(el);
                }
            })();
        """.trimIndent()
    }

    /**
     * Removes audio-highlight from every element before adding it to the target, so at most one
     * element carries the class. An empty id is falsy in the script, so passing an empty string
     * just clears the highlight without scrolling. A non-empty id that matches nothing clears the
     * highlight and logs. A found target is scrolled smoothly to the vertical center.
     */
    fun getHighlightTextJs(id: String): String {
        return """
            (function() {
                // Remove existing highlights
                var highlighted = document.querySelectorAll('.audio-highlight');
                highlighted.forEach(function(el) {
                    el.classList.remove('audio-highlight');
                });

                var targetId = ${JSONObject.quote(id)};
                if (targetId) {
                    var target = document.getElementById(targetId);
                    if (target) {
                        target.classList.add('audio-highlight');
                        target.scrollIntoView({behavior: "smooth", block: "center", inline: "nearest"});
                    } else {
                        console.log("Element with id " + targetId + " not found");
                    }
                }
            })();
        """.trimIndent()
    }

    /**
     * Rebuilds saved-vocabulary highlights in the main document and once in each iframe whose
     * document is reachable; the iframe is marked with data-onebook-vocab-done, so later calls
     * leave it alone. Each pass first unwraps every lookup-word and lookup-phrase span, including
     * those made by tapping words. It then skips an item whose vocab-db-w-<id> or vocab-db-p-<id>
     * element already exists and searches for the rest. mode 0 and 1 both highlight without
     * popups, and 2 adds a popup under single words only. aiDefinitionLanguage is spliced in as a
     * quoted literal; English shows the English text unless it equals the word, when the Chinese
     * text is shown instead.
     */
    fun getRestoreVocabulariesJs(vocabularies: List<Vocabulary>, aiDefinitionLanguage: String, mode: Int): String {
        // One JSON object per vocabulary row. It holds the search keys (word, contextSentence,
        // isPhrase) and the texts copied onto each highlight span's data attributes, which the
        // popups and the saved-word sheet read.
        val jsonArray = JSONArray()
        vocabularies.forEach {
            val jsonObj = JSONObject()
            // The row id forms the DOM id vocab-db-w-<id> for words or vocab-db-p-<id> for
            // phrases. The vocab-db- prefix is what makes a tap open the saved-word sheet instead
            // of starting a new lookup.
            jsonObj.put("id", it.id)
            // Clean word: remove anything inside parentheses and any Chinese characters
            val cleanWord = it.word.replace(Regex("[（(].*?[)）]"), "")
                .replace(Regex("[\\u4e00-\\u9fa5]"), "")
                .trim()
            jsonObj.put("word", cleanWord)
            // The saved sentence is the context check. A block whose normalized text contains it
            // is a strict match, and one that contains it once punctuation is stripped is a fuzzy
            // match. If the value is null, JSONObject.put drops the key, so the script sees
            // undefined and reports the item unmatched without searching.
            jsonObj.put("contextSentence", it.contextSentence)
            // Clean up part of speech: extract only the first valid part of speech abbreviation or string
            val posRaw = it.partOfSpeech ?: ""
            // Finds the first part-of-speech abbreviation anywhere in the raw text, ignoring case:
            // 'adj., n.' gives 'adj.'. At each position the alternatives are tried in order, so
            // 'pron.' or 'conj.' is matched whole at its first letter before the bare n.
            // alternative can apply further along.
            val posAbbrPattern = Regex("(n\\.|v\\.|adj\\.|adv\\.|pron\\.|prep\\.|conj\\.|interj\\.|det\\.|num\\.|abbr\\.|art\\.|part\\.)", RegexOption.IGNORE_CASE)
            val posMatch = posAbbrPattern.find(posRaw)
            // Without an abbreviation, the first comma-separated piece is used, so 'Noun, verb'
            // gives 'Noun'. A blank piece falls back to the raw text, so an empty or null part of
            // speech yields an empty pos, and the definitions below are left untouched.
            val pos = if (posMatch != null) posMatch.value else posRaw.split(',').firstOrNull()?.trim()?.takeIf { it.isNotBlank() } ?: posRaw
            // Remove any leading part of speech abbreviations from definitions
            var defCnRaw = it.definitionCn ?: ""
            // Null definitions become empty strings, so the concatenation below never produces the
            // text null.
            var defEnRaw = it.definitionEn ?: ""
            // Strips a leading run of comma-separated abbreviations and the spaces after it, so
            // 'n., v. to run' becomes 'to run' before the single chosen pos is put back in front.
            // Abbreviations further into the text are kept.
            val posAbbrRegex = Regex("^(n\\.|v\\.|adj\\.|adv\\.|pron\\.|prep\\.|conj\\.|interj\\.|det\\.|num\\.|abbr\\.|art\\.|part\\.)(\\s*,\\s*(n\\.|v\\.|adj\\.|adv\\.|pron\\.|prep\\.|conj\\.|interj\\.|det\\.|num\\.|abbr\\.|art\\.|part\\.))*\\s*", RegexOption.IGNORE_CASE)
            // Stripping happens only when a pos will be put back in front, so a definition with no
            // usable part of speech keeps any abbreviation it starts with.
            if (pos.isNotBlank()) {
                // Both languages are stripped with the same pattern, so the prefix added below
                // appears once in either of them.
                defCnRaw = defCnRaw.replace(posAbbrRegex, "").trim()
                defEnRaw = defEnRaw.replace(posAbbrRegex, "").trim()
            }
            // Example: pos 'adj.' with English text 'adj. happy' gives 'adj. happy' again, not
            // 'adj. adj. happy'. With a blank pos, the text is kept as it is.
            val defCn = if (pos.isNotBlank()) "$pos $defCnRaw" else defCnRaw
            val defEn = if (pos.isNotBlank()) "$pos $defEnRaw" else defEnRaw
            // These trimmed texts become data-cn and data-en on the span. Popups, language
            // switches and the saved-word sheet all read them back from there, and the sheet shows
            // them as its Chinese and English cards.
            jsonObj.put("definitionCn", defCn.trim())
            jsonObj.put("definitionEn", defEn.trim())
            // Difficulty, phonetic, pos and category are copied onto the span only for the meta
            // line of the saved-word sheet. Null values become empty strings, and the sheet leaves
            // empty parts out of that line.
            jsonObj.put("difficulty", it.difficulty ?: "")
            // For the saved-vocabulary sheet
            jsonObj.put("phonetic", it.phonetic ?: "")
            // The cleaned pos, not the raw text, is what the sheet's meta line shows.
            jsonObj.put("partOfSpeech", pos)
            jsonObj.put("category", it.category ?: "")
            // isPhrase switches the item to the saved_phrase render profile (lookup-phrase class,
            // black text, no popup). It also selects the p id prefix, a longest-token candidate
            // search and a match pattern that tolerates any run of whitespace between the phrase's
            // words.
            jsonObj.put("isPhrase", it.isPhrase)
            jsonArray.put(jsonObj)
        }
        // The same array text is embedded twice in the script, once to log its length and once as
        // vocabList.
        val jsonStr = jsonArray.toString()
        
        // Candidate text nodes must contain a search token: the first word, the longest word for
        // phrases, or the whole normalized word when the token is under 2 characters. A
        // candidate's nearest non-inline ancestor is its block, handled once. The block is used if
        // it holds the sentence, with or without punctuation, or simply the normalized word. A
        // regex of the word's characters, allowing invisible characters between them and \b at
        // alphanumeric edges, finds matches in the joined block text. For example, 'The qu' + 'ick
        // fox' puts 'quick' at 4–9, from offset 4 in the first node to 3 in the second. Wrapping
        // runs last to first, keeping earlier offsets valid.
        return """
            (function() {
                try {
                    console.log("ReaderJS: Restore Vocab Script Started. Vocab count: " + $jsonStr.length);
                    var vocabList = $jsonStr;
                var annotationMode = $mode; // 0: Close, 1: Highlight, 2: Definition
                if (typeof window.__onebookRenderWordDecoration !== 'function') {
                    window.__onebookRenderProfiles = {
                        saved_word: { className: 'lookup-word', definitionClass: 'definition-popup', maxLenMode: 'word', maxLenMultiplier: 1, minLen: 1 },
                        saved_phrase: { className: 'lookup-phrase', forceColor: 'black', noDefinition: true },
                        cefr_word: { className: 'cefr-highlight', definitionClass: 'cefr-def', maxLenMode: 'double', maxLenMultiplier: 2, minLen: 6 },
                        cefr_phrase: { className: 'cefr-highlight', noDefinition: true },
                        cefr_saved_phrase: { className: 'lookup-phrase', forceColor: 'black', noDefinition: true }
                    };
                    window.__onebookGetRenderProfile = function(source) {
                        return (window.__onebookRenderProfiles && window.__onebookRenderProfiles[source]) || window.__onebookRenderProfiles.saved_word;
                    };
                    window.__onebookRenderWordDecoration = function(span, options) {
                        var profile = window.__onebookGetRenderProfile(options && options.source);
                        span.className = profile.className;
                        span.style.fontWeight = 'bold';
                        if (options && options.id) span.id = options.id;
                        if (options && options.sentence != null) span.dataset.sentence = options.sentence;
                        if (options && options.color) span.style.setProperty('color', options.color, 'important');
                        else if (profile.forceColor) span.style.color = profile.forceColor;
                        else if (options && options.fallbackColor) span.style.setProperty('color', options.fallbackColor, 'important');
                        if (options && options.extraClass) span.classList.add(options.extraClass);
                    };
                    window.__onebookRenderDefinition = function(span, options) {
                        var profile = window.__onebookGetRenderProfile(options && options.source);
                        if (profile.noDefinition) return null;
                        var popup = document.createElement('span');
                        popup.className = profile.definitionClass || 'definition-popup';
                        var fullText = (((options && options.fullText) || '').replace(/\\n/g, '\n')).trim();
                        var word = ((options && options.word) || '').trim();
                        var baseLen = Math.max(profile.minLen || 1, word.length * (profile.maxLenMultiplier || 1));
                        if (fullText.length > baseLen) {
                            popup.textContent = fullText.substring(0, baseLen - 1) + '\u2026';
                            popup.dataset.defFull = fullText;
                            popup.classList.add('def-truncated');
                        } else {
                            popup.textContent = fullText;
                        }
                        span.appendChild(popup);
                        return popup;
                    };
                }

                function runInDoc(doc) {
                // Clear existing highlights first (unwrap)
                var existingHighlights = doc.querySelectorAll('.lookup-word, .lookup-phrase');
                existingHighlights.forEach(function(el) {
                    // Fix: Remove popup first to avoid polluting text content
                    var popup = el.querySelector('.definition-popup');
                    if (popup) popup.remove();
                    
                    var parent = el.parentNode;
                    while (el.firstChild) {
                        parent.insertBefore(el.firstChild, el);
                    }
                    parent.removeChild(el);
                });
                // Remove injected style if it exists to refresh it (optional, but good for cleanup)
                // Actually, keep style as it's static.

                // if (annotationMode === 0) {
                //    console.log("Annotation mode is Close (0). Exiting after clearing.");
                //    return;
                // }

                // Inject CSS MOVED TO TOP
                // Code below removed to avoid duplication
                /*
                var styleId = 'onebook-vocab-style';
                var style = document.getElementById(styleId);
                if (!style) {
                    style = document.createElement('style');
                    style.id = styleId;
                    document.head.appendChild(style);
                }
                style.innerHTML = `
                    .lookup-word, .lookup-phrase {
                        border-bottom: 1px dotted #757575 !important; 
                        cursor: pointer;
                        z-index: 100;
                        position: relative;
                        display: inline !important;
                        padding-bottom: 0px !important;
                        text-decoration: none !important;
                        font-weight: bold !important;
                        color: black !important;
                    }
                    .lookup-word-active {
                         border-bottom: 2px solid #FF5722 !important;
                         padding-bottom: 1px;
                    }
                    .cefr-highlight {
                         border-bottom: 1px dotted !important;
                         display: inline !important;
                         text-decoration: none !important;
                    }
                `;
                */

                var colors = {
                    'A1': '#8BC34A', // Light Green
                    'A2': '#4CAF50', // Green
                    'B1': '#03A9F4', // Light Blue
                    'B2': '#2196F3', // Blue
                    'C1': '#FF9800', // Orange
                    'C2': '#F44336'  // Red
                };
                
                var matchedCount = 0;
                var skippedCount = 0;

                var unmatchedWords = [];

                // Inject CSS MOVED TO TOP
                // Code below removed to avoid duplication
                /*
                var styleId = 'onebook-vocab-style';
                var style = document.getElementById(styleId);
                if (!style) {
                    style = document.createElement('style');
                    style.id = styleId;
                    document.head.appendChild(style);
                }
                style.innerHTML = `
                    .lookup-word, .lookup-phrase {
                        border-bottom: 1px dotted #757575 !important; 
                        cursor: pointer;
                        z-index: 100;
                        position: relative;
                        display: inline !important;
                        padding-bottom: 0px !important;
                        text-decoration: none !important;
                    }
                    .lookup-word-active {
                         border-bottom: 2px solid #FF5722 !important;
                         padding-bottom: 1px;
                    }
                    .cefr-highlight {
                         border-bottom: 1px dotted !important;
                         display: inline !important;
                         text-decoration: none !important;
                    }
                `;
                */

                // Helper to normalize text for comparison
                function normalize(str) {
                    // Replace all whitespace (including nbsp) with single space
                    // Remove soft hyphens and other invisible markers
                    return (str || '')
                        .replace(/[\u00AD\u200B\u200C\u200D\u2060\uFEFF]/g, '')
                        .replace(/[\s\u00A0]+/g, ' ')
                        .trim()
                        .toLowerCase();
                }
                
                // Helper to strip punctuation for fuzzy matching
                function stripPunctuation(str) {
                    return normalize(str).replace(/[.,\/#!$%\^&\*;:{}=\-_`~()"'’]/g, "");
                }

                function applyHighlight(range, item) {
                    try {
                        var span = doc.createElement('span');
                        var source = item.isPhrase ? 'saved_phrase' : 'saved_word';
                        var prefix = item.isPhrase ? 'p' : 'w';
                        window.__onebookRenderWordDecoration(span, {
                            source: source,
                            id: 'vocab-db-' + prefix + '-' + item.id,
                            sentence: item.contextSentence || ''
                        });
                        span.dataset.cn = item.definitionCn || '';
                        span.dataset.en = item.definitionEn || '';
                        // Full data for JS-only saved-vocab bottom sheet
                        span.dataset.word = item.word || '';
                        span.dataset.phonetic = item.phonetic || '';
                        span.dataset.pos = item.partOfSpeech || '';
                        span.dataset.difficulty = item.difficulty || '';
                        span.dataset.category = item.category || '';
                        
                        if (item.difficulty && colors[item.difficulty]) {
                            // span.style.color = colors[item.difficulty];
                            // span.style.fontWeight = 'bold';
                        }

                        var content = range.extractContents();
                        span.appendChild(content);
                        range.insertNode(span);
                        
                        if (!item.isPhrase && annotationMode === 2) {
                            var rawEn = (item.definitionEn || '').trim();
                            var wordLower = (item.word || '').toLowerCase();
                            var defContent = (('${aiDefinitionLanguage}' === 'English') ? (rawEn.toLowerCase() === wordLower ? (item.definitionCn || '') : rawEn) : (item.definitionCn || '')).trim();
                            window.__onebookRenderDefinition(span, {
                                source: 'saved_word',
                                word: item.word || '',
                                fullText: defContent
                            });
                            span.classList.add('lookup-word-active');
                        }
                        return true;
                    } catch (e) {
                        console.error("Error highlighting " + item.word + ": " + e);
                        return false;
                    }
                }

                function findAndHighlight(item) {
                    var word = item.word;
                    var sentence = item.contextSentence;
                    if (!word || !sentence) return false;

                    var normWord = normalize(word);
                    var normSentence = normalize(sentence);
                    
                    // Debug specific words
                    console.log("DEBUG: Looking for '" + word + "'");

                    // Strategy:
                    // 1. Find all text nodes containing the word (loose check)
                    // 2. For each candidate, expand to block level
                    // 3. Verify sentence match (Strict -> Fuzzy)
                    
                    var walker = doc.createTreeWalker(doc.body, NodeFilter.SHOW_TEXT);
                    var candidates = [];
                    // Simple token for quick filtering
                    // For phrases, we need a better strategy. 
                    // Using the first word is risky if it's a common word like "a", "the".
                    // But for now, let's try to match the first word that is at least 2 chars long.
                    var searchToken = normWord.split(' ')[0]; 
                    if (item.isPhrase) {
                         // Find the longest word in the phrase to use as search token
                         var parts = normWord.split(' ');
                         var longest = parts[0];
                         for(var k=1; k<parts.length; k++) {
                             if(parts[k].length > longest.length) longest = parts[k];
                         }
                         searchToken = longest;
                         console.log("DEBUG: Using longest token '" + searchToken + "' for phrase '" + word + "'");
                    }
                    if (searchToken.length < 2) searchToken = normWord; // Handle single letter words

                    while(walker.nextNode()) {
                        var node = walker.currentNode;
                        var parent = node.parentNode;
                        if (!parent) continue;
                        
                        var tagName = parent.tagName;
                        if (['SCRIPT', 'STYLE', 'RT', 'RP', 'SUP', 'SUB'].indexOf(tagName) !== -1) continue;
                        
                        // Skip definition popups and other annotations
                         if (parent.classList && (
                             parent.classList.contains('definition-popup') || 
                             parent.classList.contains('annotation') ||
                             parent.classList.contains('pos-tag') ||
                             parent.classList.contains('phonetic')
                         )) continue;
                        
                        var normNodeText = normalize(node.textContent);
                        if (normNodeText.includes(searchToken)) {
                            candidates.push(node);
                        }
                    }
                    
                    if (candidates.length === 0) {
                        console.log("DEBUG: No candidates found for '" + word + "' with token '" + searchToken + "'");
                        return false;
                    }

                    var anyMatch = false;
                    var processedBlocks = [];

                    for (var i = 0; i < candidates.length; i++) {
                        var textNode = candidates[i];
                        
                        // Find block container
                        var block = textNode.parentNode;
                        while (block && block !== doc.body && 
                               window.getComputedStyle(block).display === 'inline') {
                            block = block.parentNode;
                        }
                        if (!block) block = doc.body;

                        // Avoid processing the same block multiple times
                        if (processedBlocks.indexOf(block) !== -1) {
                            continue;
                        }
                        processedBlocks.push(block);

                        // Reconstruct block text and map nodes
                        var blockNodes = [];
                        var fullText = "";
                        var blockWalker = doc.createTreeWalker(block, NodeFilter.SHOW_TEXT);
                        while(blockWalker.nextNode()) {
                            var n = blockWalker.currentNode;
                            var p = n.parentNode;
                            
                            // Skip definition popups content and annotations when building block text
                            if (p) {
                                var t = p.tagName;
                                 if (['SCRIPT', 'STYLE', 'RT', 'RP', 'SUP', 'SUB'].indexOf(t) !== -1) continue;
                                 if (p.classList && (
                                     p.classList.contains('definition-popup') ||
                                     p.classList.contains('annotation') ||
                                     p.classList.contains('pos-tag') ||
                                     p.classList.contains('phonetic')
                                 )) continue;
                             }

                            blockNodes.push(n);
                            fullText += n.textContent;
                        }
                        
                        var normBlockText = normalize(fullText);
                        
                        // Check 1: Strict Sentence Match (Normalized)
                        var sentenceIndex = normBlockText.indexOf(normSentence);
                        
                        // Check 2: Fuzzy Sentence Match (Strip Punctuation)
                        if (sentenceIndex === -1) {
                            var strippedBlock = stripPunctuation(fullText);
                            var strippedSentence = stripPunctuation(sentence);
                            if (strippedBlock.indexOf(strippedSentence) !== -1) {
                                sentenceIndex = -2; // Mark as found fuzzy
                            }
                        }

                        if (sentenceIndex === -1) {
                             // Try simpler check: if block contains word and is reasonably short
                             if (fullText.length < 1000 && normBlockText.includes(normWord)) {
                                 console.log("DEBUG: Loose match fallback for " + word);
                                 sentenceIndex = -3;
                             } else {
                                 // User requested all occurrences, so we force match if word is present
                                 if (normBlockText.includes(normWord)) {
                                     console.log("DEBUG: Force match for " + word + " (User requested all occurrences)");
                                     sentenceIndex = -4;
                                 } else {
                                     continue;
                                 }
                             }
                        }

                        // Context verified. Now locate the word range.
                        // Use Fuzzy Regex to find word even if it contains invisible characters (soft hyphens)
                        var chars = word.split('');
                        // Regex for invisible chars: soft hyphen, zero width space, etc.
                        var invisible = "[\\u00AD\\u200B\\u200C\\u200D\\u2060\\uFEFF]*";
                        var patternStr = chars.map(function(c) {
                            return c.replace(/[.*+?^${'$'}{}()|[\]\\]/g, '\\${'$'}&'); // Escape regex chars
                        }).join(invisible);
                        
                        // Add boundary check to prevent partial matches (e.g. 'window' inside 'windows')
                        // Only add boundary if the edge character is alphanumeric
                        // For phrases (containing spaces), we don't strictly enforce boundary inside
                        if (!item.isPhrase) {
                            if (/^[a-zA-Z0-9]/.test(word)) patternStr = '\\b' + patternStr;
                            if (/[a-zA-Z0-9]$/.test(word)) patternStr = patternStr + '\\b';
                        } else {
                            // For phrases, we just ensure start and end are boundaries if they are words
                            // But since patternStr already handles spaces, standard regex \b should work around the whole phrase
                             if (/^[a-zA-Z0-9]/.test(word)) patternStr = '\\b' + patternStr;
                             if (/[a-zA-Z0-9]$/.test(word)) patternStr = patternStr + '\\b';
                        }
                        
                        // FIX: Handle whitespace flexibility in phrases
                        // The word is "put his quill between", but text might have "put  his\nquill"
                        // So we replace spaces in pattern with flexible whitespace regex
                        if (item.isPhrase) {
                             // Re-build pattern for phrases to allow flexible whitespace
                             var phraseParts = word.split(/\s+/);
                             var flexiblePattern = phraseParts.map(function(part) {
                                 var pChars = part.split('');
                                 var pInv = pChars.map(function(c) {
                                      return c.replace(/[.*+?^${'$'}{}()|[\]\\]/g, '\\${'$'}&');
                                 }).join(invisible);
                                 return pInv;
                             }).join('[\\s\\u00A0\\r\\n]+'); // Allow one or more whitespace/nbsp/newlines between words
                             
                             console.log("DEBUG: Flexible pattern for '" + word + "': " + flexiblePattern);
                             
                             patternStr = flexiblePattern;
                             if (/^[a-zA-Z0-9]/.test(word)) patternStr = '\\b' + patternStr;
                             if (/[a-zA-Z0-9]$/.test(word)) patternStr = patternStr + '\\b';
                        }
                        
                        console.log("DEBUG: Final Regex Pattern: " + patternStr);
                        var regex = new RegExp(patternStr, 'gi');
                        
                        var wordIndices = [];
                        var match;
                        while ((match = regex.exec(fullText)) !== null) {
                            console.log("DEBUG: Match found: " + match[0] + " at index " + match.index);
                            wordIndices.push({start: match.index, length: match[0].length});
                        }
                        
                        if (wordIndices.length === 0) {
                             console.log("DEBUG: Word not found in block text with fuzzy regex: " + word + " | FullText: " + fullText.substring(0, 50) + "...");
                             continue;
                        }

                        // Iterate through candidates in REVERSE order to maintain valid offsets
                        // because modifying the DOM (highlighting) shifts/invalidates subsequent node offsets
                        for (var w = wordIndices.length - 1; w >= 0; w--) {
                            var matchData = wordIndices[w];
                            var targetStart = matchData.start;
                            var targetEnd = targetStart + matchData.length;
                            
                            var currentLen = 0;
                            var startNode = null, startOffset = 0;
                            var endNode = null, endOffset = 0;
                            var foundStart = false;
                            var possible = true;

                            for (var j = 0; j < blockNodes.length; j++) {
                                var n = blockNodes[j];
                                var len = n.textContent.length;
                                
                                if (!foundStart && targetStart < currentLen + len) {
                                    startNode = n;
                                    startOffset = targetStart - currentLen;
                                    foundStart = true;
                                }
                                
                                if (foundStart && targetEnd <= currentLen + len) {
                                    endNode = n;
                                    endOffset = targetEnd - currentLen;
                                    break; 
                                }
                                currentLen += len;
                            }
                            
                            if (possible && startNode && endNode) {
                                // Check if already highlighted
                                // Relaxed restriction: Allow nesting/overlap for phrases to ensure all occurrences are highlighted.
                                // We rely on try-catch in applyHighlight to handle invalid DOM operations (e.g. partial tag splitting).
                                
                                // if (startNode.parentNode.classList.contains('lookup-phrase')) {
                                //     console.log("DEBUG: Skipping overlap with existing phrase for " + word);
                                //     continue;
                                // }
                                
                                // Still allow overwriting single words, which is common.
                                if (!item.isPhrase && startNode.parentNode.classList.contains('lookup-word')) {
                                     // For single words, if it's already a lookup-word, we might want to skip to avoid double bolding/events
                                     // But user asked for "All occurrences", so maybe we should check if it's the SAME word?
                                     // If it's the same ID, skip. If different, allow (e.g. multiple meanings?) - usually uncommon.
                                     // Let's keep the single-word protection to prevent duplicate spans for the EXACT same word.
                                     if (startNode.parentNode.id === 'vocab-db-w-' + item.id) {
                                         continue;
                                     }
                                }

                                var range = doc.createRange();
                                range.setStart(startNode, startOffset);
                                range.setEnd(endNode, endOffset);
                                
                                if (applyHighlight(range, item)) {
                                    console.log("DEBUG: Highlight applied for " + word);
                                    anyMatch = true;
                                }
                            }
                        }
                    }
                    if (!anyMatch) {
                        console.log("DEBUG: Failed to highlight " + word);
                    }
                    return anyMatch;
                }

                vocabList.forEach(function(item) {
                    var prefix = item.isPhrase ? 'p' : 'w';
                    var domId = 'vocab-db-' + prefix + '-' + item.id;
                    if (doc.getElementById(domId)) {
                        skippedCount++;
                        return;
                    }

                    if (findAndHighlight(item)) {
                        matchedCount++;
                    } else {
                        unmatchedWords.push(item.word);
                    }
                });
                
                console.log("ReaderJS: Restore Vocab Stats - Total: " + vocabList.length + 
                          ", Matched: " + matchedCount + 
                          ", Skipped: " + skippedCount + 
                          ", Unmatched Count: " + unmatchedWords.length);
                
                if (unmatchedWords.length > 0) {
                    console.log("ReaderJS: Unmatched Words List: " + unmatchedWords.join(", "));
                }
                
                // Final pass: Auto-align popups for restored vocabularies
                // No auto right-align: all popups stay left-aligned under the word
                }

                runInDoc(document);
                try {
                    document.querySelectorAll('iframe').forEach(function(ifr) {
                        if (ifr.contentDocument && !ifr.dataset.onebookVocabDone) {
                            ifr.dataset.onebookVocabDone = '1';
                            runInDoc(ifr.contentDocument);
                        }
                    });
                } catch (e2) {}

                } catch(e) {
                    console.error("ReaderJS: Error in RestoreVocabularies: " + e.message + " stack: " + e.stack);
                }
            })();
        """.trimIndent()
    }

    /**
     * Wraps words and phrases on the page in CEFR-colored spans, using wordAnalysisState (a
     * word-to-level map), a target level and a mode. A single word is highlighted only when mode
     * is above 0, level is one of A1–C2, and the word's level is at or above it. With target B2
     * (index 3), C1 (index 4) qualifies and B1 (index 2) does not. A phrase whose part of speech
     * is 'Sentence' or 'Phrase' is always wrapped, even in mode 0, as a black lookup-phrase; other
     * phrases follow the word rule. Each call first removes every cefr-def popup and unwraps every
     * cefr-highlight, so it can run again after the level or mode changes.
     */
    fun getHighlightCefrLevelsJs(
        wordAnalysisState: Map<String, WordLevel>,
        level: String,
        mode: Int
    ): String {
        // Keys stay as the map holds them. The script looks up a single word with the casing it
        // has in the text, after removing invisible characters, and a phrase in lower case. So a
        // key 'era' matches 'era' but not a sentence-initial 'Era', and phrase keys must be lower
        // case to match at all. A key containing a space is treated as a phrase.
        val mapJson = JSONObject()
        wordAnalysisState.forEach { (word, data) ->
            val obj = JSONObject()
            // Clean up cefrLevel: extract valid CEFR level (A1, A2, B1, B2, C1, C2) if present
            val rawLevel = data.cefrLevel ?: "None"
            // Pulls the first A–C followed by 1 or 2 out of the upper-cased level: 'b2+' gives B2.
            // Text without such a pair is kept upper-cased, and a null level becomes NONE. Those
            // values are not in the script's level list, so they get index -1 and never pass the
            // level test.
            val cefrPattern = Regex("[A-C][1-2]")
            val match = cefrPattern.find(rawLevel.uppercase())
            obj.put("cefrLevel", match?.value ?: rawLevel.uppercase().trim())
            // Missing definitions become empty strings. In mode 2 the script shows the English
            // text when the reader language is English, unless that text is empty or equals the
            // word; otherwise it shows the Chinese text.
            obj.put("definitionCn", data.definitionCn ?: "")
            obj.put("definitionEn", data.definitionEn ?: "")
            // partOfSpeech has two roles. Its first abbreviation prefixes the popup text, and the
            // values 'Sentence' and 'Phrase' mark a saved phrase that is wrapped whatever the
            // level and mode.
            obj.put("partOfSpeech", data.partOfSpeech ?: "")
            mapJson.put(word, obj)
        }
        // Phrase keys are joined, longest first, into one case-insensitive alternation with \b at
        // both ends, so at a given position a longer phrase wins over a shorter one it contains.
        // Splitting a text node with this capturing regex keeps each matched phrase as a separate
        // part. The remaining text is split into tokens that keep contractions and hyphenated
        // words whole. A colored word span gets the id cefr-<word, unsafe characters as
        // _>-<counter>; the counter lives on window.__onebookCefrSeq, so ids stay unique across
        // runs. In mode 2 the span also gets a popup shortened to max(6, 2 × word length). A text
        // node is replaced only when something in it was wrapped.
        return """
            (function() {
                try {
                    var map = $mapJson;
                    var targetLevel = '$level';
                    var mode = $mode; // 0: Close, 1: Highlight, 2: Definition
                    if (typeof window.__onebookRenderWordDecoration !== 'function') {
                        window.__onebookRenderProfiles = {
                            saved_word: { className: 'lookup-word', definitionClass: 'definition-popup', maxLenMode: 'word', maxLenMultiplier: 1, minLen: 1 },
                            saved_phrase: { className: 'lookup-phrase', forceColor: 'black', noDefinition: true },
                            cefr_word: { className: 'cefr-highlight', definitionClass: 'cefr-def', maxLenMode: 'double', maxLenMultiplier: 2, minLen: 6 },
                            cefr_phrase: { className: 'cefr-highlight', noDefinition: true },
                            cefr_saved_phrase: { className: 'lookup-phrase', forceColor: 'black', noDefinition: true }
                        };
                        window.__onebookGetRenderProfile = function(source) {
                            return (window.__onebookRenderProfiles && window.__onebookRenderProfiles[source]) || window.__onebookRenderProfiles.saved_word;
                        };
                        window.__onebookRenderWordDecoration = function(span, options) {
                            var profile = window.__onebookGetRenderProfile(options && options.source);
                            span.className = profile.className;
                            span.style.fontWeight = 'bold';
                            if (options && options.id) span.id = options.id;
                            if (options && options.sentence != null) span.dataset.sentence = options.sentence;
                            if (options && options.color) span.style.setProperty('color', options.color, 'important');
                            else if (profile.forceColor) span.style.color = profile.forceColor;
                            else if (options && options.fallbackColor) span.style.setProperty('color', options.fallbackColor, 'important');
                            if (options && options.extraClass) span.classList.add(options.extraClass);
                        };
                        window.__onebookRenderDefinition = function(span, options) {
                            var profile = window.__onebookGetRenderProfile(options && options.source);
                            if (profile.noDefinition) return null;
                            var popup = document.createElement('span');
                            popup.className = profile.definitionClass || 'definition-popup';
                            var fullText = (((options && options.fullText) || '').replace(/\\n/g, '\n')).trim();
                            var word = ((options && options.word) || '').trim();
                            var baseLen = Math.max(profile.minLen || 1, word.length * (profile.maxLenMultiplier || 1));
                            if (fullText.length > baseLen) {
                                popup.textContent = fullText.substring(0, baseLen - 1) + '\u2026';
                                popup.dataset.defFull = fullText;
                                popup.classList.add('def-truncated');
                            } else {
                                popup.textContent = fullText;
                            }
                            span.appendChild(popup);
                            return popup;
                        };
                    }
                    
                    console.log("ReaderJS: Init CEFR. Target=" + targetLevel + ", Mode=" + mode + ", MapSize=" + Object.keys(map).length);
    
                    // Clear existing CEFR highlights properly
                    // First remove all definition popups to prevent duplication
                    document.querySelectorAll('.cefr-def').forEach(function(el) {
                        el.remove();
                    });
                    
                    // Then unwrap the highlight spans
                    var existing = document.querySelectorAll('.cefr-highlight');
                    existing.forEach(function(el) {
                        var parent = el.parentNode;
                        while (el.firstChild) parent.insertBefore(el.firstChild, el);
                        parent.removeChild(el);
                    });
    
                    var levels = ['A1', 'A2', 'B1', 'B2', 'C1', 'C2'];
                    var targetIndex = levels.indexOf(targetLevel);
                    
                    var colors = {
                        'A1': '#8BC34A', // Light Green
                        'A2': '#4CAF50', // Green
                        'B1': '#03A9F4', // Light Blue
                        'B2': '#2196F3', // Blue
                        'C1': '#FF9800', // Orange
                        'C2': '#F44336'  // Red
                    };
    
                    var treeWalker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
                    var textNodes = [];
                    while(treeWalker.nextNode()) textNodes.push(treeWalker.currentNode);
    
                    // Helper to escape regex
                    function escapeRegExp(string) {
                        return string.replace(/[.*+?^${'$'}{}()|[\]\\]/g, '\\${'$'}&');
                    }
    
                    // Prepare phrase regex
                    var phrases = Object.keys(map).filter(function(k) { return k.indexOf(' ') !== -1; });
                    // Sort by length descending to match longest first
                    phrases.sort(function(a, b) { return b.length - a.length; });
                    
                    var phraseRegex = null;
                    if (phrases.length > 0) {
                        var phrasePattern = phrases.map(escapeRegExp).join('|');
                        // Use \b boundary to avoid matching inside other words
                        phraseRegex = new RegExp('(\\b(?:' + phrasePattern + ')\\b)', 'i');
                    }
    
                    textNodes.forEach(function(node) {
                        if (node.parentNode.tagName === 'SCRIPT' || node.parentNode.tagName === 'STYLE') return;
                        if (node.parentNode.classList.contains('cefr-highlight') || 
                            node.parentNode.classList.contains('lookup-word') ||
                            node.parentNode.classList.contains('intensive-reading-highlight')) return;
    
                        // Regex including invisible characters (Soft Hyphen \u00AD, Zero Width Space \u200B, etc.)
                        // + apostrophe/Unicode dashes between letter runs: don't, it's, lion-man (not \\b-based).
                        var wordRegex = /([a-zA-Z\u00AD\u200B\u200C\u200D\u2060\uFEFF]+(?:['’\u2010\u2011\u2012\u2013\-][a-zA-Z\u00AD\u200B\u200C\u200D\u2060\uFEFF]+)*)/;
                        var validationRegex = /^[a-zA-Z\u00AD\u200B\u200C\u200D\u2060\uFEFF]+(?:['’\u2010\u2011\u2012\u2013\-][a-zA-Z\u00AD\u200B\u200C\u200D\u2060\uFEFF]+)*$/;
                        var invisibleChars = /[\u00AD\u200B\u200C\u200D\u2060\uFEFF]/g;
    
                        var text = node.textContent;
                        var fragment = document.createDocumentFragment();
                        var modified = false;
    
                        // Function to process text part (single words)
                        function processTextPart(textPart) {
                            var parts = textPart.split(wordRegex);
                            if (parts.length === 1 && !validationRegex.test(textPart)) {
                                fragment.appendChild(document.createTextNode(textPart));
                                return;
                            }
                            
                            parts.forEach(function(part) {
                                if (validationRegex.test(part)) {
                                    var cleanPart = part.replace(invisibleChars, '');
                                    var info = map[cleanPart];
                                    if (info) {
                                         var levelIndex = levels.indexOf(info.cefrLevel);
                                         
                                             if (mode > 0 && targetIndex !== -1 && levelIndex >= targetIndex) {
                                             modified = true;
                                             var span = document.createElement('span');
                                             // Ensure clickable behavior matches normal word click
                                             window.__onebookCefrSeq = (window.__onebookCefrSeq || 0) + 1;
                                             var color = colors[info.cefrLevel];
                                             var safeId = cleanPart.replace(/[^a-zA-Z0-9_-]/g, '_');
                                             window.__onebookRenderWordDecoration(span, {
                                                source: 'cefr_word',
                                                id: 'cefr-' + safeId + '-' + window.__onebookCefrSeq,
                                                sentence: '',
                                                color: color,
                                                fallbackColor: '#000'
                                             });
                                             span.textContent = part;
                                             
                                             if (mode === 2) { // Highlight + Definition（与收藏词汇一致：过长缩略，点击展开完整弹框）
                                                 var posRaw = info.partOfSpeech || '';
                                                 var rawEn = (info.definitionEn || '').trim();
                                                 var defCn = (info.definitionCn || '').trim();
                                                 var wordLowerForDef = cleanPart.toLowerCase();
                                                 var isEnglish = (window.aiDefinitionLanguage === 'English');
                                                 var shouldFallbackToCn = (rawEn.toLowerCase() === wordLowerForDef || !rawEn);
                                                 var defContent = isEnglish
                                                     ? (shouldFallbackToCn ? defCn : rawEn)
                                                     : defCn;
                                                 defContent = (defContent || '').trim();
                                                 // 只保留第一个词性缩写（如 "n. n." -> "n."），避免显示两个词性
                                                 var posFirst = (posRaw.match(/(n\.|v\.|adj\.|adv\.|pron\.|prep\.|conj\.|interj\.|det\.|num\.|abbr\.|art\.|part\.)/i) || [])[0] || '';
                                                 var prefix = (posFirst ? posFirst + ' ' : '');
                                                 // 若释义本身以词性缩写开头（如 "n. 时代" 或 "n. n. 时代"），去掉释义开头的全部词性缩写再拼接
                                                 var posAbbrRegex = /^((n\.|v\.|adj\.|adv\.|pron\.|prep\.|conj\.|interj\.|det\.|num\.|abbr\.|art\.|part\.)\s*)+/i;
                                                 defContent = defContent.replace(posAbbrRegex, '').trim();
                                                 defCn = defCn.replace(posAbbrRegex, '').trim();
                                                 var defEnStripped = (rawEn || defCn).replace(posAbbrRegex, '').trim();
                                                 span.dataset.cn = prefix + defCn;
                                                 span.dataset.en = prefix + defEnStripped;
                                                 var fullDisplay = prefix + defContent;
                                                 window.__onebookRenderDefinition(span, {
                                                    source: 'cefr_word',
                                                    word: cleanPart,
                                                    fullText: fullDisplay
                                                 });
                                             }
                                             
                                             fragment.appendChild(span);
                                             return;
                                         }
                                    }
                                }
                                fragment.appendChild(document.createTextNode(part));
                            });
                        }
    
                        if (phraseRegex) {
                            // Split by phrase first
                            var phraseParts = text.split(phraseRegex);
                            phraseParts.forEach(function(part) {
                                var lower = part.toLowerCase();
                                // Check if this part is one of our phrases
                                if (map[lower] && lower.indexOf(' ') !== -1) {
                                    var info = map[lower];
                                    if (info) {
                                         var levelIndex = levels.indexOf(info.cefrLevel);
                                         var isSaved = (info.partOfSpeech === 'Sentence' || info.partOfSpeech === 'Phrase');
                                         
                                         // Check if we should highlight:
                                         // 1. It is a Saved Phrase (partOfSpeech == 'Sentence' or 'Phrase') -> Always highlight
                                         // 2. OR It matches the CEFR level criteria (targetIndex != -1 AND level >= target AND mode > 0)
                                         if (isSaved || (mode > 0 && targetIndex !== -1 && levelIndex >= targetIndex)) {
                                             modified = true;
                                             var span = document.createElement('span');
                                             var color = colors[info.cefrLevel];
                                            if (!isSaved) {
                                                // Ensure clickable behavior matches normal word click
                                                window.__onebookCefrSeq = (window.__onebookCefrSeq || 0) + 1;
                                                window.__onebookRenderWordDecoration(span, {
                                                    source: 'cefr_phrase',
                                                    id: 'cefr-' + lower + '-' + window.__onebookCefrSeq,
                                                    sentence: '',
                                                    color: color,
                                                    fallbackColor: 'inherit',
                                                    extraClass: 'phrase-highlight'
                                                });
                                            } else {
                                                window.__onebookRenderWordDecoration(span, {
                                                    source: 'cefr_saved_phrase'
                                                });
                                            }
                                             span.textContent = part;
                                             
                                             // Click handler will handle opening the sheet.
                                             span.onclick = function(e) {
                                                 e.stopPropagation();
                                                 if (window.Android && window.Android.onPhraseClicked) {
                                                     window.Android.onPhraseClicked(part);
                                                 }
                                             };
                                             fragment.appendChild(span);
                                        } else {
                                            processTextPart(part);
                                        }
                                    } else {
                                        processTextPart(part);
                                    }
                                } else {
                                    // Not a phrase match (or the text between phrases)
                                    processTextPart(part);
                                }
                            });
                        } else {
                            processTextPart(text);
                        }
    
                        if (modified) {
                            node.parentNode.replaceChild(fragment, node);
                        }
                    });
                    
                    // Final pass: Auto-align popups for CEFR highlights
                    setTimeout(function() {
                        var screenWidth = document.body.clientWidth;
                        document.querySelectorAll('.cefr-highlight').forEach(function(el) {
                            if (el.querySelector('.cefr-def')) {
                                 var rect = el.getBoundingClientRect();
                                 if (rect.left > screenWidth * 0.6) { el.classList.add('popup-right-align'); el.classList.remove('popup-left-align'); }
                                 else if (rect.left < screenWidth * 0.2) { el.classList.add('popup-left-align'); el.classList.remove('popup-right-align'); }
                                 else { el.classList.remove('popup-right-align'); el.classList.remove('popup-left-align'); }
                            }
                        });
                    }, 100);
                    
                } catch (e) {
                    console.error("Error in CEFR Highlight: " + e.message);
                }
            })();
        """.trimIndent()
    }

    /**
     * Removes the lookup span's .definition-popup first, so its text does not rejoin the page,
     * then unwraps the span so only the word remains. An unknown id does nothing. The click
     * scripts' 5 s timeout and __OneBookShowErrorSheet perform the same two steps on their own.
     */
    fun getCleanupPopupJs(lookupId: String): String {
        return """
            (function() {
                var el = document.getElementById(${JSONObject.quote(lookupId)});
                if (el) {
                    // Remove popup first
                    var popup = el.querySelector('.definition-popup');
                    if (popup) popup.remove();
                    
                    // Unwrap text
                    var parent = el.parentNode;
                    while (el.firstChild) {
                        parent.insertBefore(el.firstChild, el);
                    }
                    parent.removeChild(el);
                }
            })();
        """.trimIndent()
    }

    /**
     * Shares window.isOneBookInitialized with interactionJs, so whichever runs first in a document
     * owns the listeners. Unlike interactionJs, it does not define the saved-word sheet; it calls
     * window.__onebookShowSavedSheetForEl when another script has defined it. It uses the raw
     * tapped substring as the word and stores the sentence on the new span. It also sets
     * popup-left-align or popup-right-align from the span's position. After starting the lookup,
     * it wraps every other occurrence in lookup-word same-word-match spans, cleared when the next
     * tap misses a word or a new word is tapped. Only words made of letters and digits get \b
     * boundaries, so don't or Chinese text matches anywhere.
     */
    fun getInitOneBookJs(): String = """
(function() {
    if (window.isOneBookInitialized) return;
    window.isOneBookInitialized = true;
    console.log("OneBook JS Initialized");
    
    // Helper to clear same-word highlights
     function clearSameWordHighlights() {
         var highlighted = document.querySelectorAll('.same-word-match');
         highlighted.forEach(function(el) {
             var parent = el.parentNode;
             while (el.firstChild) parent.insertBefore(el.firstChild, el);
             parent.removeChild(el);
         });
     }

    // Helper to highlight all occurrences
    function highlightAllOccurrences(targetWord) {
        clearSameWordHighlights();
        if (!targetWord || targetWord.length < 1) return;
        
        var isEnglish = /^[a-zA-Z0-9]+$/.test(targetWord);
        var escaped = targetWord.replace(/[.*+?^${'$'}{}()|[\]\\]/g, '\\${'$'}&');
        var pattern;
        if (isEnglish) {
            pattern = new RegExp("\\b" + escaped + "\\b", "gi");
        } else {
            pattern = new RegExp(escaped, "gi");
        }

        var treeWalker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
        var textNodes = [];
        while(treeWalker.nextNode()) textNodes.push(treeWalker.currentNode);
        
        textNodes.forEach(function(node) {
            if (node.parentNode.classList.contains('lookup-word') || 
                node.parentNode.classList.contains('intensive-reading-highlight') ||
                node.parentNode.tagName === 'SCRIPT' || 
                node.parentNode.tagName === 'STYLE') return;

            var text = node.textContent;
            var matches = [];
            var match;
            while ((match = pattern.exec(text)) !== null) {
                matches.push({start: match.index, end: match.index + match[0].length});
            }
            
            if (matches.length === 0) return;
            
            var fragment = document.createDocumentFragment();
            var lastIndex = 0;
            
            matches.forEach(function(m) {
                fragment.appendChild(document.createTextNode(text.substring(lastIndex, m.start)));
                var span = document.createElement('span');
                span.className = 'lookup-word same-word-match'; 
                span.textContent = text.substring(m.start, m.end);
                fragment.appendChild(span);
                lastIndex = m.end;
            });
            
            fragment.appendChild(document.createTextNode(text.substring(lastIndex)));
            node.parentNode.replaceChild(fragment, node);
        });
    }
    
    var clickTimer = null;
    
    function handleSingleClick(e) {
        console.log("Handling single click");
        
        // 1. Check if clicking an existing lookup
        var existingLookup = e.target.closest('.lookup-word') || e.target.closest('.cefr-highlight');
        if (existingLookup && !existingLookup.classList.contains('same-word-match')) {
            console.log("ReaderDebug: Clicked existing lookup: " + existingLookup.id);

            // Saved vocabulary: JS-only bottom sheet
            try {
                if (existingLookup.id && existingLookup.id.indexOf('vocab-db-') === 0) {
                    if (typeof window.__onebookShowSavedSheetForEl === 'function') {
                        window.__onebookShowSavedSheetForEl(existingLookup);
                    } else if (typeof __onebookShowSavedSheetForEl === 'function') {
                        __onebookShowSavedSheetForEl(existingLookup);
                    }
                    return;
                }
            } catch (err) {}
            
            // Stop propagation to prevent bubbling to parent phrase highlight (if any)
            // e.stopPropagation(); // Useless in async, but logic flow is fine
            
            // Check if loading
            if (existingLookup.dataset.loading === "true") {
                console.log("ReaderDebug: Lookup is loading, ignoring click");
                return;
            }
        
            // Fix: Extract word correctly by excluding the definition popup
            var clone = existingLookup.cloneNode(true);
            while (true) {
                var popupInClone = clone.querySelector('.definition-popup') || clone.querySelector('.cefr-def');
                if (!popupInClone) break;
                popupInClone.remove();
            }
            var word = clone.textContent.trim();

            var sentence = existingLookup.dataset.sentence || '';
            var lookupId = existingLookup.id;
            
            if (typeof window.__OneBookFetchLookup === 'function') {
                existingLookup.dataset.loading = 'true';
                var curPop = existingLookup.querySelector('.definition-popup');
                if (curPop) curPop.remove();
                curPop = document.createElement('span');
                curPop.className = 'definition-popup';
                curPop.innerHTML = '<span class="def-cn">Analyzing...</span>';
                existingLookup.appendChild(curPop);
                existingLookup.classList.add('lookup-word-active');
                window.__OneBookFetchLookup(word, sentence, lookupId);
            } else if (window.Android && window.Android.onWordClicked) {
                window.Android.onWordClicked(word, sentence, lookupId);
            } else {
                console.error("ReaderDebug: window.Android or onWordClicked is missing!");
            }

            // Ensure this one is visible (restore if needed, with truncation) — only one popup per parent
            var currentPopup = existingLookup.querySelector('.definition-popup') || existingLookup.querySelector('.cefr-def');
            if (!currentPopup && (existingLookup.dataset.cn != null || existingLookup.dataset.en != null)) {
                var popup = document.createElement('span');
                popup.className = 'definition-popup';
                var clone = existingLookup.cloneNode(true);
                while (true) {
                    var popInClone = clone.querySelector('.definition-popup') || clone.querySelector('.cefr-def');
                    if (!popInClone) break;
                    popInClone.remove();
                }
                var word = clone.textContent.trim();
                var fullContent = (window.aiDefinitionLanguage === 'English') ? (existingLookup.dataset.en || '') : (existingLookup.dataset.cn || '');
                if (window.aiDefinitionLanguage === 'English' && word && fullContent.trim().toLowerCase() === word.trim().toLowerCase()) fullContent = existingLookup.dataset.cn || '';
                var maxLen = Math.max(6, word.length * 2);
                var showText = fullContent.length > maxLen ? fullContent.substring(0, maxLen - 1) + '\u2026' : fullContent;
                popup.textContent = showText;
                if (fullContent.length > maxLen) { popup.dataset.defFull = fullContent; popup.classList.add('def-truncated'); }
                existingLookup.appendChild(popup);
                var rect = existingLookup.getBoundingClientRect();
                var screenWidth = document.body.clientWidth;
                if (rect.left > screenWidth * 0.6) { existingLookup.classList.add('popup-right-align'); existingLookup.classList.remove('popup-left-align'); }
                else if (rect.left < screenWidth * 0.2) { existingLookup.classList.add('popup-left-align'); existingLookup.classList.remove('popup-right-align'); }
                else { existingLookup.classList.remove('popup-right-align'); existingLookup.classList.remove('popup-left-align'); }
            }
            return;
        }

        // 2. New Word Logic
        var range = document.caretRangeFromPoint(e.clientX, e.clientY);
        if (range && range.startContainer.nodeType === 3) { // Text node
            var textNode = range.startContainer;
            var offset = range.startOffset;
            var text = textNode.textContent;
            
            // Check if parent is already a lookup (double check)
            if (textNode.parentNode.classList && textNode.parentNode.classList.contains('lookup-word')) {
                // Allow processing if it's just a same-word highlight
                if (!textNode.parentNode.classList.contains('same-word-match')) {
                    return;
                }
            }

            // Same token rules as inline CEFR / Folio: contractions + hyphenates are one lookup unit
            var wordRegex = /[a-zA-Z0-9\u4e00-\u9fa5'’\u2010\u2011\u2012\u2013\-\u00AD\u200B\u200C\u200D\u2060\uFEFF]/;
            
            // Check if clicked on a word char
            if (offset < text.length && !wordRegex.test(text[offset]) && offset > 0 && !wordRegex.test(text[offset-1])) {
                console.log("Clicked on non-word character");
                clearSameWordHighlights();
                if (window.Android && window.Android.onContentClicked) {
                    window.Android.onContentClicked();
                }
                return; 
            }

            // Find word boundaries
            var start = offset;
            while (start > 0 && wordRegex.test(text[start - 1])) start--;
            var end = offset;
            while (end < text.length && wordRegex.test(text[end])) end++;
            
            var word = text.substring(start, end);
            if (!word || word.trim().length === 0) {
                clearSameWordHighlights();
                if (window.Android && window.Android.onContentClicked) {
                    window.Android.onContentClicked();
                }
                return;
            }
            
            // Verify click is actually INSIDE the word's bounding box
            var wordRange = document.createRange();
            wordRange.setStart(textNode, start);
            wordRange.setEnd(textNode, end);
            var rects = wordRange.getClientRects();
            var clickedInside = false;
            for (var i = 0; i < rects.length; i++) {
                var rect = rects[i];
                if (e.clientX >= rect.left && e.clientX <= rect.right &&
                    e.clientY >= rect.top && e.clientY <= rect.bottom) {
                    clickedInside = true;
                    break;
                }
            }
            
            if (!clickedInside) {
                console.log("Click coordinates outside word bounds - treating as content click");
                clearSameWordHighlights();
                if (window.Android && window.Android.onContentClicked) {
                    window.Android.onContentClicked();
                }
                return;
            }
            
            console.log("Word detected: " + word);
            
            // Find sentence boundaries
            var sentenceStart = start;
            while (sentenceStart > 0 && !/[.!?]/.test(text[sentenceStart - 1])) sentenceStart--;
            var sentenceEnd = end;
            while (sentenceEnd < text.length && !/[.!?]/.test(text[sentenceEnd])) sentenceEnd++;
            var sentence = text.substring(sentenceStart, sentenceEnd).trim();
            
            console.log("Sentence detected: " + sentence);
            
            // Generate unique ID for the new lookup
            var timestamp = new Date().getTime();
            var lookupId = 'lookup-' + timestamp;

            var range2 = document.createRange();
            range2.setStart(textNode, start);
            range2.setEnd(textNode, end);
            
            var span = document.createElement('span');
            span.className = 'lookup-word lookup-word-active'; // Active immediately
            span.id = lookupId;
            span.textContent = word;
            span.dataset.loading = "true"; // Loading state
            span.dataset.sentence = sentence || '';
            
            // Immediate "Analyzing..." popup
            var popup = document.createElement('span');
            popup.className = 'definition-popup';
            popup.innerHTML = '<span class="def-cn">Analyzing...</span>';
            span.appendChild(popup);
            
            range2.deleteContents();
            range2.insertNode(span);
            
            // Fallback timeout: if Android side never clears loading within 5s, remove underline + popup
            setTimeout(function() {
                try {
                    var el = document.getElementById(lookupId);
                    if (el && el.dataset && el.dataset.loading === "true") {
                        if (typeof window.__OneBookShowErrorSheet === 'function') {
                            window.__OneBookShowErrorSheet(lookupId, '请求超时');
                            return;
                        }
                        var bridge = (window.Android || (window.parent && window.parent.Android) || (window.top && window.top.Android));
                        if (bridge && typeof bridge.onLookupTimeout === 'function') {
                            try { bridge.onLookupTimeout(lookupId); } catch (err) { console.error("onLookupTimeout bridge failed", err); }
                        }
                        var parent = el.parentNode;
                        // Drop popup, keep only plain text
                        var popupEl = el.querySelector('.definition-popup');
                        if (popupEl) popupEl.remove();
                        while (el.firstChild) {
                            parent.insertBefore(el.firstChild, el);
                        }
                        parent.removeChild(el);
                    }
                } catch (e) {
                    console.error("Timeout cleanup failed for lookupId=" + lookupId, e);
                }
            }, 5000);
            
            // Auto-align (must happen after insertion to get rect): 最左边释义左对齐，最右边靠右对齐
            var rect = span.getBoundingClientRect();
            var screenWidth = document.body.clientWidth;
            if (rect.left > screenWidth * 0.6) { span.classList.add('popup-right-align'); span.classList.remove('popup-left-align'); }
            else if (rect.left < screenWidth * 0.2) { span.classList.add('popup-left-align'); span.classList.remove('popup-right-align'); }
            else { span.classList.remove('popup-right-align'); span.classList.remove('popup-left-align'); }
            
            if (typeof window.__OneBookFetchLookup === 'function') {
                window.__OneBookFetchLookup(word, sentence, lookupId);
            } else if (window.Android && window.Android.onWordClicked) {
                console.log("Calling Android interface with ID: " + lookupId);
                window.Android.onWordClicked(word, sentence, lookupId);
            } else {
                console.error("Android interface not found");
            }
            
            // Highlight all other occurrences AFTER the DOM manipulation for the current word is done
            highlightAllOccurrences(word);
        } else {
            // Clicked outside text
            console.log("Click not on text node");
            clearSameWordHighlights();
            if (window.Android && window.Android.onContentClicked) {
                window.Android.onContentClicked();
            }
        }
    }

    // Click Handler
    document.addEventListener('click', function(e) {
        console.log("Click detected at " + e.clientX + ", " + e.clientY);

        // 0. Check for Popup Click - toggle full/truncated definition inline
        var clickedPopup = e.target.closest('.definition-popup') || e.target.closest('.cefr-def');
        if (clickedPopup) {
            e.stopPropagation();
            e.preventDefault();
            var parentLookup = clickedPopup.closest('.lookup-word') || clickedPopup.closest('.cefr-highlight');
            if (parentLookup && clickedPopup.dataset.defFull) {
                if (clickedPopup.dataset.expanded === 'true') {
                    clickedPopup.classList.remove('def-expanded');
                    clickedPopup.classList.remove('def-below');
                    clickedPopup.classList.remove('def-align-right');
                    clickedPopup.style.maxWidth = '';
                    parentLookup.classList.remove('def-popup-expanded');
                    var clone = parentLookup.cloneNode(true);
                    while (true) {
                        var popInClone = clone.querySelector('.definition-popup') || clone.querySelector('.cefr-def');
                        if (!popInClone) break;
                        popInClone.remove();
                    }
                    var word = clone.textContent.trim();
                    var fullContent = (window.aiDefinitionLanguage === 'English') ? (parentLookup.dataset.en || '') : (parentLookup.dataset.cn || '');
                    if (window.aiDefinitionLanguage === 'English' && word && fullContent.trim().toLowerCase() === word.trim().toLowerCase()) fullContent = parentLookup.dataset.cn || '';
                    var maxLen = Math.max(6, word.length * 2);
                    var showText = fullContent.length > maxLen ? fullContent.substring(0, maxLen - 1) + '\u2026' : fullContent;
                    parentLookup.querySelectorAll('.definition-popup, .cefr-def').forEach(function(sib) { if (sib !== clickedPopup) sib.remove(); });
                    clickedPopup.textContent = showText;
                    if (fullContent.length > maxLen) { clickedPopup.dataset.defFull = fullContent; clickedPopup.classList.add('def-truncated'); }
                    else { delete clickedPopup.dataset.defFull; clickedPopup.classList.remove('def-truncated'); }
                    delete clickedPopup.dataset.expanded;
                } else {
                    document.querySelectorAll('.definition-popup, .cefr-def').forEach(function(other) {
                        if (other === clickedPopup) return;
                        if (other.dataset.expanded !== 'true') return;
                        var otherParent = other.closest('.lookup-word, .cefr-highlight');
                        if (!otherParent) return;
                        var c = otherParent.cloneNode(true);
                        while (true) {
                            var popInC = c.querySelector('.definition-popup') || c.querySelector('.cefr-def');
                            if (!popInC) break;
                            popInC.remove();
                        }
                        var w = c.textContent.trim();
                        var full = (window.aiDefinitionLanguage === 'English') ? (otherParent.dataset.en || '') : (otherParent.dataset.cn || '');
                        if (window.aiDefinitionLanguage === 'English' && w && full.trim().toLowerCase() === w.trim().toLowerCase()) full = otherParent.dataset.cn || '';
                        var len = Math.max(6, w.length * 2);
                        var show = full.length > len ? full.substring(0, len - 1) + '\u2026' : full;
                        other.textContent = show;
                        if (full.length > len) { other.dataset.defFull = full; other.classList.add('def-truncated'); }
                        else { delete other.dataset.defFull; other.classList.remove('def-truncated'); }
                        delete other.dataset.expanded;
                        other.classList.remove('def-expanded');
                        other.classList.remove('def-below');
                        other.classList.remove('def-align-right');
                        other.style.maxWidth = '';
                        var op = other.closest('.lookup-word') || other.closest('.cefr-highlight');
                        if (op) op.classList.remove('def-popup-expanded');
                    });
                    parentLookup.classList.add('def-popup-expanded');
                    parentLookup.querySelectorAll('.definition-popup, .cefr-def').forEach(function(sib) { if (sib !== clickedPopup) sib.remove(); });
                    var full = (clickedPopup.dataset.defFull || '').replace(/\\n/g, '\n');
                    clickedPopup.textContent = full;
                    clickedPopup.dataset.expanded = 'true';
                    clickedPopup.classList.add('def-expanded');
                    (function(pop, anchor) {
                        requestAnimationFrame(function() {
                            var wordRect = anchor.getBoundingClientRect();
                            var safeTop = 56;
                            var safeBottom = 24;
                            var safeSide = 16;
                            var maxW = 420;
                            var maxWidthLeft = Math.min(maxW, window.innerWidth - wordRect.left - safeSide);
                            var maxWidthRight = Math.min(maxW, wordRect.right - safeSide);
                            if (maxWidthRight > maxWidthLeft) {
                                pop.classList.add('def-align-right');
                                pop.style.maxWidth = maxWidthRight + 'px';
                            } else {
                                pop.classList.remove('def-align-right');
                                pop.style.maxWidth = maxWidthLeft + 'px';
                            }
                            requestAnimationFrame(function() {
                                var r = pop.getBoundingClientRect();
                                if (r.top < safeTop) {
                                    pop.classList.add('def-below');
                                    requestAnimationFrame(function() {
                                        var r2 = pop.getBoundingClientRect();
                                        if (r2.bottom > window.innerHeight - safeBottom) pop.classList.remove('def-below');
                                    });
                                } else {
                                    pop.classList.remove('def-below');
                                }
                                if (pop.classList.contains('def-align-right')) {
                                    var r2 = pop.getBoundingClientRect();
                                    if (r2.left < safeSide) {
                                        pop.classList.remove('def-align-right');
                                        pop.style.maxWidth = maxWidthLeft + 'px';
                                    }
                                }
                            });
                        });
                    })(clickedPopup, parentLookup);
                }
                return;
            }
            return;
        }
        
        // Delay other clicks to distinguish from double click
        if (clickTimer) {
            clearTimeout(clickTimer);
        }
        
        clickTimer = setTimeout(function() {
            handleSingleClick(e);
            clickTimer = null;
        }, 250); // 250ms delay
    });
    
    // Double Click Handler
    document.addEventListener('dblclick', function(e) {
        console.log("Double click detected");
        
        // Cancel single click
        if (clickTimer) {
            clearTimeout(clickTimer);
            clickTimer = null;
        }
        
        // Find sentence under click
        var range = document.caretRangeFromPoint(e.clientX, e.clientY);
        if (range && range.startContainer.nodeType === 3) {
            var textNode = range.startContainer;
            var text = textNode.textContent;
            var offset = range.startOffset;
            
            // Find sentence boundaries
            var sentenceStart = offset;
            while (sentenceStart > 0 && !/[.!?]/.test(text[sentenceStart - 1])) sentenceStart--;
            var sentenceEnd = offset;
            while (sentenceEnd < text.length && !/[.!?]/.test(text[sentenceEnd])) sentenceEnd++;
            var sentence = text.substring(sentenceStart, sentenceEnd).trim();
            
            // Find closest ID
            var parent = textNode.parentNode;
            var closestId = "";
            while (parent && parent !== document.body) {
                if (parent.id) {
                    closestId = parent.id;
                    break;
                }
                parent = parent.parentNode;
            }
            
            console.log("Double click sentence: " + sentence + ", id: " + closestId);
            
            if (window.Android && window.Android.onSentenceDoubleClicked) {
                window.Android.onSentenceDoubleClicked(sentence, closestId);
            }
        }
    });
})();
    """.trimIndent()
}
