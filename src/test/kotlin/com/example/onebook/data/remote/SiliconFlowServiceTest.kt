/*
 * Drives SiliconFlowService against a local MockWebServer to check its chat-completion requests,
 * its JSON parsing and its fallback across models. useServer points the service at the server with
 * API key "k" and a list of models. reply wraps content in the choices/message/content envelope,
 * and modelOf reads the model name back out of a recorded request body. Responses are queued, and
 * each one answers the next request the service makes, so the enqueue order decides which model
 * gets which reply.
 */
package com.example.onebook.data.remote

import com.example.onebook.data.model.WordDefinition
import com.example.onebook.di.NetworkModule
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SiliconFlowServiceTest {
    private val server = MockWebServer()
    private val service = SiliconFlowService(NetworkModule.provideOkHttpClient())

    @After
    fun stopServer() = server.shutdown()

    /**
     * server.url("/v1/") gives a base URL with a trailing slash, and the first test shows that
     * requests then go to /v1/chat/completions.
     */
    private fun useServer(vararg models: String) = service.updateConfig("k", server.url("/v1/").toString(), models.toList())

    private fun reply(content: String) = MockResponse().setBody(JSONObject().put("choices",
        JSONArray().put(JSONObject().put("message", JSONObject().put("content", content)))).toString())

    private fun modelOf(body: String) = JSONObject(body).getString("model")

    @Test
    fun lookupWordPostsChatRequestAndParsesTheDefinition() = runBlocking {
        useServer("m1")
        // The content is itself JSON sent as a string inside the envelope; its snake_case keys end
        // up in WordDefinition's camelCase fields.
        server.enqueue(reply("""{"phonetic_uk":"/bʊk/","part_of_speech":"n.","definition_cn":"书","definition_en":"a written work","difficulty":"A1","common_phrases":"read a book"}"""))
        val definition = service.lookupWord("book", "I read a book.")
        assertEquals(WordDefinition(phoneticUk = "/bʊk/", partOfSpeech = "n.", definitionCn = "书",
            definitionEn = "a written work", difficulty = "A1", commonPhrases = "read a book"), definition)
        val request = server.takeRequest()
        assertEquals("POST /v1/chat/completions", "${request.method} ${request.path}")
        assertEquals("Bearer k", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        // The request asks for a JSON object response and puts the quoted word into the first
        // message's content.
        assertEquals("json_object", body.getJSONObject("response_format").getString("type"))
        assertTrue(body.getJSONArray("messages").getJSONObject(0).getString("content").contains("Word: \"book\""))
    }

    @Test
    fun a500FallsBackToTheNextModel() = runBlocking {
        useServer("m1", "m2")
        // The 500 is queued ahead of the only good reply, so the translation can only come from
        // the second model.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(reply("""{"translations":["你好"]}"""))
        assertEquals("你好", service.translateText("Hello"))
        // Reads both recorded bodies in arrival order: m1 was tried first, then m2.
        assertEquals(listOf("m1", "m2"), List(2) { modelOf(server.takeRequest().body.readUtf8()) })
    }

    @Test
    fun a401StopsWithAuthExceptionWithoutTryingTheNextModel() {
        useServer("m1", "m2")
        server.enqueue(MockResponse().setResponseCode(401))
        // This reply is queued only to be left unused; a request count of 1 shows that the 401
        // ended the call before m2 was tried.
        server.enqueue(reply("{}"))
        // assertThrows takes a plain lambda, so runBlocking sits inside it instead of wrapping the
        // whole test.
        assertThrows(AuthException::class.java) { runBlocking { service.lookupWord("book", "") } }
        assertEquals(1, server.requestCount)
    }
}
