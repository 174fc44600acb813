// Stand-in for the app's whisper.cpp JNI binding (its native library and model are not in the
// sources and cannot be built here): recognition is handed on to Debian's pocketsphinx
// (pocketsphinx_continuous + the pocketsphinx-en-us model); the word timings it prints are grouped
// into cues and returned as a WEBVTT document. The whisper model path is accepted but not used.
package com.example.onebook.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WhisperLib {
    private static final String BINARY = System.getProperty("onebook.pocketsphinx", "/usr/bin/pocketsphinx_continuous");
    private static final String MODEL = System.getProperty("onebook.pocketsphinx.model", "/usr/share/pocketsphinx/model/en-us");
    /** A cue ends at a pause of at least this long, or when it would pass MAX_CUE seconds or MAX_WORDS words. */
    private static final double PAUSE = 0.5, MAX_CUE = 5.0;
    private static final int MAX_WORDS = 12;
    /** "word start end confidence", as printed by pocketsphinx_continuous -time yes. */
    private static final Pattern WORD_LINE = Pattern.compile("^(\\S+) (\\d+(?:\\.\\d+)?) (\\d+(?:\\.\\d+)?) (-?\\d+(?:\\.\\d+)?)$");

    private static final Map<Long, String> CONTEXTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_CONTEXT = new AtomicLong(1);

    private WhisperLib() { }

    /** Returns a context handle, or 0 when the recognizer or its model is missing. */
    public static long initContext(String modelPath) {
        if (!new File(BINARY).canExecute() || !new File(MODEL, "en-us").isDirectory()) return 0L;
        long handle = NEXT_CONTEXT.getAndIncrement();
        CONTEXTS.put(handle, modelPath == null ? "" : modelPath);
        return handle;
    }

    public static void freeContext(long context) {
        CONTEXTS.remove(context);
    }

    /** Transcribes a 16 kHz mono 16-bit WAV file into WEBVTT text; null for an unknown context or a failed run. */
    public static String fullTranscribe(long context, String wavPath) {
        if (!CONTEXTS.containsKey(context) || !new File(wavPath).isFile()) return null;
        List<String> command = List.of(BINARY, "-infile", wavPath, "-time", "yes", "-logfn", "/dev/null",
                "-hmm", MODEL + "/en-us", "-lm", MODEL + "/en-us.lm.bin", "-dict", MODEL + "/cmudict-en-us.dict");
        List<double[]> times = new ArrayList<>();
        List<String> words = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    Matcher m = WORD_LINE.matcher(line.trim());
                    if (!m.matches()) continue; // hypothesis lines and anything else
                    String w = m.group(1);
                    if (w.startsWith("<") || w.startsWith("[") || w.startsWith("+")) continue; // <s> </s> <sil> [NOISE] ++UH++
                    words.add(w.replaceAll("\\(\\d+\\)$", "")); // the(2) = alternate pronunciation
                    times.add(new double[]{Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))});
                }
            }
            if (process.waitFor() != 0) return null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return toVtt(words, times);
    }

    /** initContext + fullTranscribe + freeContext in one call; null on failure. */
    public static String transcribe(String modelPath, String wavPath) {
        long context = initContext(modelPath);
        if (context == 0L) return null;
        try {
            return fullTranscribe(context, wavPath);
        } finally {
            freeContext(context);
        }
    }

    static String toVtt(List<String> words, List<double[]> times) {
        StringBuilder vtt = new StringBuilder("WEBVTT\n");
        int start = 0;
        for (int i = 1; i <= words.size(); i++) {
            boolean end = i == words.size()
                    || times.get(i)[0] - times.get(i - 1)[1] >= PAUSE
                    || times.get(i)[1] - times.get(start)[0] > MAX_CUE
                    || i - start >= MAX_WORDS;
            if (!end) continue;
            String text = String.join(" ", words.subList(start, i));
            vtt.append('\n').append(stamp(times.get(start)[0])).append(" --> ").append(stamp(times.get(i - 1)[1])).append('\n')
                    .append(Character.toUpperCase(text.charAt(0))).append(text.substring(1)).append('\n');
            start = i;
        }
        return vtt.toString();
    }

    private static String stamp(double seconds) {
        long ms = Math.round(seconds * 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
