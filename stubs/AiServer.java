// Stand-in for the OpenAI-compatible chat-completions host (SiliconFlow by default) that
// SiliconFlowService and the reader's JS word lookup call. No model and no outside network exist
// here, so each reply is computed from the prompt by plain rules ("[zh] ..." marks stand-in
// translations). Run: java stubs/AiServer.java PORT [API_KEY]   (key defaults to "test-key")
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replies come from keyword rules and fixed templates, not from a model. kindOf picks the prompt's
 * kind, and answer always writes the content as JSON text, whatever format the prompt asks for,
 * whereas the OpenAI chat-completions API returns whatever text the model generates.
 */
public class AiServer {
    static String apiKey = "test-key";
    static final AtomicLong SEQ = new AtomicLong();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) { System.err.println("usage: java AiServer.java PORT [API_KEY]"); System.exit(2); }
        if (args.length > 1) apiKey = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", AiServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("AiServer on http://127.0.0.1:" + args[0] + "/v1  (POST /v1/chat/completions)");
    }

    // ---------------------------------------------------------------- HTTP
    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String kind = "-", model = "-";
        int status;
        try {
            ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*"); // the reader's WebView fetch()
            ex.getResponseHeaders().add("Access-Control-Allow-Headers", "Authorization, Content-Type");
            ex.getResponseHeaders().add("Access-Control-Allow-Methods", "POST, OPTIONS");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("OPTIONS")) {
                status = 204; ex.sendResponseHeaders(204, -1);
            } else if (!path.replaceAll("/+$", "").equals("/v1/chat/completions")) {
                status = send(ex, 404, error("Unknown path " + path, "invalid_request_error", "not_found"));
            } else if (!method.equals("POST")) {
                status = send(ex, 405, error("Use POST", "invalid_request_error", "method_not_allowed"));
            } else if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = send(ex, 401, error("Incorrect API key provided.", "invalid_request_error", "invalid_api_key"));
            } else {
                Object parsed;
                try { parsed = new Json(body).parse(); } catch (RuntimeException e) { parsed = null; }
                if (!(parsed instanceof Map<?, ?> req)) {
                    status = send(ex, 400, error("Request body is not a JSON object", "invalid_request_error", "bad_json"));
                } else {
                    // A request without a model is answered under a fixed name here, whereas the
                    // OpenAI API rejects it because model is a required field.
                    model = req.get("model") == null ? "stand-in" : String.valueOf(req.get("model"));
                    StringBuilder prompt = new StringBuilder();
                    // Only messages whose content is a plain string reach the prompt, and their
                    // roles are dropped, so system and user text run together. The OpenAI API also
                    // accepts content as an array of parts, which this loop skips without error.
                    if (req.get("messages") instanceof List<?> msgs)
                        for (Object m : msgs) if (m instanceof Map<?, ?> mm && mm.get("content") instanceof String c) prompt.append(c).append('\n');
                    kind = kindOf(prompt.toString());
                    String content = answer(kind, prompt.toString().trim(), model);
                    String id = "chatcmpl-" + SEQ.incrementAndGet();
                    // Request fields such as stream, n, temperature and max_tokens are never read,
                    // so the reply is always one non-streamed choice with finish_reason stop. The
                    // OpenAI API sends server-sent events when stream is true.
                    status = send(ex, 200, obj("id", id, "object", "chat.completion",
                            "created", System.currentTimeMillis() / 1000, "model", model,
                            "choices", List.of(obj("index", 0, "message", obj("role", "assistant", "content", content), "finish_reason", "stop")),
                            "usage", obj("prompt_tokens", prompt.length() / 4, "completion_tokens", content.length() / 4,
                                    "total_tokens", (prompt.length() + content.length()) / 4)));
                }
            }
        } catch (RuntimeException e) {
            status = send(ex, 500, error(String.valueOf(e), "server_error", "internal"));
        }
        System.out.println(LocalTime.now().withNano(0) + " " + method + " " + path + " -> " + status + " kind=" + kind + " model=" + model);
        ex.close();
    }

    static int send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] b = toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        return code;
    }

    static Object error(String msg, String type, String code) {
        return obj("error", obj("message", msg, "type", type, "code", code));
    }

    // ---------------------------------------------------------------- prompt kinds
    static String kindOf(String p) {
        if (p.contains("Subtitle Text:") || (p.contains("mindMap") && p.contains("keyVocabulary"))) return "subtitle-analysis";
        if (p.contains("Target Text:") || p.contains("intensive reading analysis")) return "sentence-analysis";
        if (p.contains("Analyze the following English words")) return "word-levels";
        if (p.matches("(?s).*\\bWord:.*") || p.contains("definition_cn") || p.contains("phonetic")) return "word-definition";
        if (p.toLowerCase().contains("translat")) return "translation";
        if (p.matches("(?is).*(who are you|what model|which model|your name|model name|identify yourself|introduce yourself|what are you).*")) return "model-identity";
        return "echo";
    }

    static String answer(String kind, String p, String model) {
        switch (kind) {
            case "subtitle-analysis": return toJson(subtitleAnalysis(p));
            case "sentence-analysis": return toJson(sentenceAnalysis(p));
            case "word-levels": return toJson(wordLevels(p));
            case "word-definition": return toJson(wordDefinition(p));
            case "translation": {
                String tag = "[" + langTag(p) + "] ";
                List<String> out = new ArrayList<>();
                for (String line : translationInputs(p)) out.add(tag + line);
                return toJson(obj("translations", out, "translation", String.join("\n", out)));
            }
            case "model-identity": {
                String who = "I am " + model + ", served by the OneBook AiServer stand-in (rule-based, no model loaded).";
                return toJson(obj("model", model, "identity", who));
            }
            default: {
                String echo = p.length() > 120 ? p.substring(0, 120) + "..." : p;
                return toJson(obj("status", "ok", "model", model, "echo", echo));
            }
        }
    }

    // ---------------------------------------------------------------- word rules
    static final Set<String> STOP = new HashSet<>(Arrays.asList(("a an the and or but if of in on at to for from by with as is are was were be been "
            + "being am do does did have has had i you he she it we they me him her us them my your his its our their this that these those "
            + "there here not no so than then too very can could will would shall should may might must just also into over out up down "
            + "about what which who whom when where why how all any some each").split(" ")));

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\\p{IsLatin}[\\p{IsLatin}'-]*\\p{IsLatin}|\\p{IsLatin}").matcher(s);
        while (m.find()) out.add(m.group());
        return out;
    }

    /** CEFR level by word length: <=3 A1, 4 A2, 5-6 B1, 7-8 B2, 9-10 C1, longer C2. */
    static String level(String w) {
        int n = w.replaceAll("[^\\p{IsLatin}]", "").length();
        return n <= 3 ? "A1" : n == 4 ? "A2" : n <= 6 ? "B1" : n <= 8 ? "B2" : n <= 10 ? "C1" : "C2";
    }

    static String pos(String w) {
        String l = w.toLowerCase();
        if (Set.of("the", "a", "an").contains(l)) return "art.";
        if (Set.of("in", "on", "at", "of", "for", "from", "by", "with", "to", "into", "over", "about").contains(l)) return "prep.";
        if (Set.of("and", "or", "but", "because", "although", "while", "if").contains(l)) return "conj.";
        if (Set.of("i", "you", "he", "she", "it", "we", "they", "me", "him", "her", "us", "them").contains(l)) return "pron.";
        if (Set.of("is", "are", "was", "were", "be", "am", "do", "does", "did", "have", "has", "had").contains(l)) return "v.";
        if (l.endsWith("ly")) return "adv.";
        if (l.matches(".*(tion|sion|ness|ment|ity|ism|ance|ence|ship|er|or)")) return "n.";
        if (l.matches(".*(ous|ful|ive|al|ic|less|ish|ary)|.{3,}(able|ible)")) return "adj.";
        if (l.matches(".*(ing|ed|ize|ise|ate|en)")) return "v.";
        return "n.";
    }

    static String posName(String pos) {
        return switch (pos) { case "v." -> "verb"; case "adj." -> "adjective"; case "adv." -> "adverb"; case "prep." -> "preposition";
            case "conj." -> "conjunction"; case "pron." -> "pronoun"; case "art." -> "article"; default -> "noun"; };
    }

    static String root(String w) {
        String l = w.toLowerCase();
        for (String pre : new String[]{"under", "inter", "trans", "over", "dis", "mis", "pre", "sub", "un", "re", "im", "in"})
            if (l.startsWith(pre) && l.length() - pre.length() >= 4) return pre + "- + " + l.substring(pre.length());
        for (String suf : new String[]{"tion", "ness", "ment", "able", "ful", "less", "ly", "ing", "ed"})
            if (l.endsWith(suf) && l.length() - suf.length() >= 3) return l.substring(0, l.length() - suf.length()) + " + -" + suf;
        return "";
    }

    static String zh(String s) { return "[zh] " + s; }

    static Map<String, Object> wordDefinition(String p) {
        String word = firstGroup(p, "Word:\\s*\"((?:\\\\.|[^\"\\\\])*)\"", "(?i)word\\s*[:=]?\\s*\"((?:\\\\.|[^\"\\\\])*)\"",
                "(?i)word\\s*:\\s*([^\\s\"]+)", "\"([A-Za-z'-]+)\"");
        String ctx = firstGroup(p, "(?i)(?:context|sentence)\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");
        word = word == null ? "" : word.replace("\\\"", "\"").trim();
        ctx = ctx == null ? "" : ctx.replace("\\\"", "\"").trim();
        String pos = pos(word), lvl = level(word);
        List<String> cw = words(ctx), phrases = new ArrayList<>();
        for (int i = 0; i < cw.size(); i++) if (cw.get(i).equalsIgnoreCase(word)) {
            if (i > 0) phrases.add(cw.get(i - 1) + " " + cw.get(i));
            if (i + 1 < cw.size()) phrases.add(cw.get(i) + " " + cw.get(i + 1));
        }
        String en = posName(pos) + " \"" + word + "\"" + (ctx.isEmpty() ? "" : ", as used in: " + ctx);
        String phon = "/" + word.toLowerCase() + "/";
        return obj("word", word, "phonetic", phon, "phonetic_uk", phon, "phonetic_us", phon, "part_of_speech", pos,
                "definition_cn", zh(word), "definition_en", en, "word_root", root(word),
                "common_phrases", String.join("; ", new LinkedHashSet<>(phrases)), "difficulty", lvl,
                "category", switch (lvl) { case "A1", "A2" -> "General"; case "B1", "B2" -> "CET4"; case "C1" -> "CET6"; default -> "IELTS"; });
    }

    static Map<String, Object> wordLevels(String p) {
        Matcher m = Pattern.compile("Analyze the following English words:\\s*([^\\n]*)").matcher(p);
        List<Object> items = new ArrayList<>();
        if (m.find()) for (String w : m.group(1).replaceAll("\\.\\s*$", "").split(",")) {
            w = w.trim();
            if (w.isEmpty()) continue;
            items.add(obj("word", w, "part_of_speech", pos(w), "definition_cn", zh(w),
                    "definition_en", posName(pos(w)) + " \"" + w + "\" (" + w.replaceAll("[^\\p{IsLatin}]", "").length() + " letters)", "difficulty", level(w)));
        }
        return obj("words", items);
    }

    // ---------------------------------------------------------------- sentence / subtitle analysis
    static Map<String, Object> sentenceAnalysis(String p) {
        String ctx = firstGroup(p, "(?s)Context:\\s*\"(.*?)\"\\s*\\n\\s*Target Text:");
        String text = firstGroup(p, "(?s)Target Text:\\s*\"(.*?)\"\\s*\\n\\s*\\n", "(?s)Target Text:\\s*\"(.*)\"");
        text = text == null ? "" : text.trim();
        ctx = ctx == null || ctx.isBlank() ? text : ctx.trim();
        List<String> ws = words(text);
        List<String> content = new ArrayList<>(new LinkedHashSet<>(ws.stream().filter(w -> !STOP.contains(w.toLowerCase())).toList()));
        content.sort((a, b) -> b.length() - a.length());
        List<Object> phrases = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String w : content.subList(0, Math.min(3, content.size()))) {
            List<String> cl = List.of(w); // the word's clause: a phrase never crosses , ; : . ! ?
            for (String c : text.split("[,;:.!?]")) if (words(c).contains(w)) { cl = words(c); break; }
            int i = cl.indexOf(w), j = i + 1;
            while (j < cl.size() && j < i + 3 && STOP.contains(cl.get(j).toLowerCase())) j++; // run on to the next content word
            String phrase = j < cl.size() ? String.join(" ", cl.subList(i, j + 1)) : i > 0 ? cl.get(i - 1) + " " + w : w;
            if (!seen.add(phrase.toLowerCase())) continue;
            String example = sentenceContaining(ctx, w);
            String type = switch (pos(w)) { case "v." -> "VERB"; case "adj." -> "ADJECTIVE"; case "adv." -> "ADVERB"; default -> "PHRASE"; };
            phrases.add(obj("phrase", phrase, "type", type, "definition", zh(phrase),
                    "explanation", "\"" + phrase + "\" is built on the " + posName(pos(w)) + " \"" + w + "\" (CEFR " + level(w) + ").",
                    "example", example, "exampleCn", zh(example)));
        }
        List<Object> grammar = new ArrayList<>();
        String type = text.endsWith("?") ? "question" : text.endsWith("!") ? "exclamation" : "statement";
        List<String> clauses = new ArrayList<>();
        for (String c : text.split("(?i)\\s*[,;:]\\s*|\\s+(?=(and|but|because|which|that|when|while|if|although|so)\\b)"))
            if (!c.isBlank()) clauses.add(c.trim());
        grammar.add(obj("segment", text, "explanation", "A " + type + " of " + ws.size() + " words in " + clauses.size() + " clause(s)."));
        for (int i = 0; i < clauses.size() && clauses.size() > 1; i++) {
            List<String> cws = words(clauses.get(i));
            String verb = cws.stream().filter(w -> pos(w).equals("v.")).findFirst().orElse("-");
            grammar.add(obj("segment", clauses.get(i), "explanation", "Clause " + (i + 1) + "/" + clauses.size() + ": " + cws.size()
                    + " words, starts with \"" + (cws.isEmpty() ? "" : cws.get(0)) + "\", verb candidate \"" + verb + "\"."));
        }
        String about = content.isEmpty() ? "\"" + text + "\"" : String.join(", ", content.subList(0, Math.min(2, content.size())));
        return obj("translation", zh(text), "phrases", phrases, "grammar", grammar,
                "background", ctx.equals(text) ? null : "From the passage: " + ctx + " / " + zh(ctx),
                "oneLineSummary", "A " + type + " about " + about + ". / " + zh(text));
    }

    static Map<String, Object> subtitleAnalysis(String p) {
        String text = firstGroup(p, "(?s)Subtitle Text:\\s*\"(.*)\"\\s*\\n\\s*Provide the following", "(?s)Subtitle Text:\\s*(.*)");
        List<String> sents = new ArrayList<>();
        for (String s : (text == null ? "" : text).split("(?<=[.!?])\\s+|\\n+")) if (!words(s).isEmpty()) sents.add(s.trim());
        String core = String.join(" ", sents.subList(0, Math.min(2, sents.size())));
        List<Object> mind = new ArrayList<>();
        int groups = Math.min(3, sents.size()), size = groups == 0 ? 0 : (sents.size() + groups - 1) / groups;
        for (int g = 0; g < groups && g * size < sents.size(); g++) {
            List<String> part = sents.subList(g * size, Math.min(sents.size(), (g + 1) * size));
            Map<String, Integer> freq = new HashMap<>();
            for (String s : part) for (String w : words(s)) if (!STOP.contains(w.toLowerCase()) && w.length() > 2) freq.merge(w.toLowerCase(), 1, Integer::sum);
            String topic = freq.entrySet().stream().sorted((a, b) -> a.getValue().equals(b.getValue()) ? b.getKey().length() - a.getKey().length() : b.getValue() - a.getValue())
                    .map(Map.Entry::getKey).findFirst().orElse("part " + (g + 1));
            List<String> subs = new ArrayList<>();
            for (String s : part.subList(0, Math.min(3, part.size()))) subs.add(s.length() > 60 ? s.substring(0, 57) + "..." : s);
            mind.add(obj("topic", "Part " + (g + 1) + ": " + topic, "subTopics", subs));
        }
        List<String> byLen = new ArrayList<>(sents);
        byLen.sort((a, b) -> words(b).size() - words(a).size());
        List<Object> diff = new ArrayList<>(), beauty = new ArrayList<>(), vocab = new ArrayList<>();
        for (String s : byLen.subList(0, Math.min(3, byLen.size()))) if (words(s).size() >= 8)
            diff.add(obj("content", s, "explanation", "Long sentence: " + words(s).size() + " words, " + s.split("[,;:]").length + " comma-separated part(s). / " + zh(s)));
        List<String> mid = new ArrayList<>(sents.stream().filter(s -> words(s).size() >= 4 && words(s).size() <= 20).toList());
        mid.sort(Comparator.comparingDouble(s -> -words(s).stream().mapToInt(String::length).average().orElse(0)));
        for (String s : mid.subList(0, Math.min(3, mid.size()))) {
            List<String> key = words(s).stream().filter(w -> !STOP.contains(w.toLowerCase())).sorted((a, b) -> b.length() - a.length()).limit(2).toList();
            beauty.add(obj("content", s, "explanation", words(s).size() + " words; key words: " + String.join(", ", key) + ". / " + zh(s)));
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String w : words(text == null ? "" : text)) if (!STOP.contains(w.toLowerCase())) counts.merge(w.toLowerCase(), 1, Integer::sum);
        counts.keySet().stream().sorted((a, b) -> a.length() != b.length() ? b.length() - a.length() : a.compareTo(b)).limit(8)
                .forEach(w -> vocab.add(obj("content", w, "explanation", posName(pos(w)) + ", CEFR " + level(w) + ", appears "
                        + counts.get(w) + " time(s). / " + zh(w))));
        return obj("coreContent", core.isEmpty() ? "" : "Summary: " + core + "\n" + zh(core), "mindMap", mind,
                "difficulties", diff, "beautifulSentences", beauty, "keyVocabulary", vocab);
    }

    static String sentenceContaining(String ctx, String w) {
        for (String s : ctx.split("(?<=[.!?])\\s+")) if (s.contains(w)) return s.trim();
        return ctx;
    }

    // ---------------------------------------------------------------- translation inputs
    static String langTag(String p) {
        Matcher m = Pattern.compile("(?i)\\b(?:into|to)\\s+(simplified chinese|chinese|english)").matcher(p);
        if (!m.find()) return "zh";
        String l = m.group(1).toLowerCase();
        return l.contains("chinese") ? "zh" : "en";
    }

    /** The lines to translate: the prompt's JSON string array (none found: no lines). */
    static List<String> translationInputs(String p) {
        List<String> arr = null; // longest JSON string array that is not a value inside an example object
        for (int i = p.indexOf('['); i >= 0; i = p.indexOf('[', i + 1)) {
            String before = p.substring(Math.max(0, i - 40), i).stripTrailing();
            if (before.endsWith(":") && before.substring(0, before.length() - 1).stripTrailing().endsWith("\"")) continue;
            try {
                if (new Json(p.substring(i)).parse() instanceof List<?> l && !l.isEmpty() && l.stream().allMatch(x -> x instanceof String)
                        && (arr == null || String.join("", l.stream().map(x -> (String) x).toList()).length() > String.join("", arr).length()))
                    arr = l.stream().map(x -> (String) x).toList();
            } catch (RuntimeException ignored) { }
        }
        return arr == null ? List.of() : arr;
    }

    static String firstGroup(String s, String... regexes) {
        for (String r : regexes) { Matcher m = Pattern.compile(r).matcher(s); if (m.find()) return m.group(1); }
        return null;
    }

    // ---------------------------------------------------------------- minimal JSON
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(toJson(String.valueOf(k)) + ":" + toJson(x)));
            return j.toString();
        }
        if (v instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(x -> j.add(toJson(x)));
            return j.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\""); case '\\' -> sb.append("\\\\"); case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r"); case '\t' -> sb.append("\\t");
                default -> { if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch)); else sb.append(ch); }
            }
        }
        return sb.append('"').toString();
    }

    /** Recursive-descent parser: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Double. */
    static final class Json {
        final String s; int i;
        Json(String s) { this.s = s; }
        Object parse() { Object v = value(); return v; }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("eof");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>(); i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = str(); ws(); expect(':'); m.put(k, value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}'); return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>(); i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']'); return l;
                }
            }
            if (c == '"') return str();
            for (String lit : new String[]{"true", "false", "null"})
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (st == i) throw new IllegalArgumentException("bad char at " + i);
            return Double.valueOf(s.substring(st, i));
        }
        void expect(char c) { if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i); i++; }
        String str() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n'); case 't' -> sb.append('\t'); case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b'); case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(e);
                }
            }
        }
    }
}
