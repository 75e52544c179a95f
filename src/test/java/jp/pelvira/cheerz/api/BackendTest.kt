package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.api.Backend.ResponseException
import jp.pelvira.cheerz.api.Backend.ServerException
import jp.pelvira.cheerz.resetStandin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun startStandin() = resetStandin()

    private fun backend(host: String = "localhost:48443") = Backend.sharedInstance(context, "ja", host)

    /**
     * AssertionError is an Error, not an Exception, so the no-exception case passes through the
     * catch and fails the test.
     */
    private inline fun <reified E : Exception> failure(call: () -> Unit): E =
            try {
                call()
                throw AssertionError("no ${E::class.simpleName}")
            } catch (e: Exception) {
                // Any other exception is rethrown unchanged.
                e as? E ?: throw e
            }

    @Test
    fun serverErrorCodesBecomeServerExceptionsAndDropTheTokenOnFive() {
        val backend = backend()
        // Wrong credentials produce a nonzero code and a message from the server.
        val refused = failure<ServerException> { backend.usersPreLogin("cheer@example.com", "wrong") }
        assertTrue(refused.statusCode != 0)
        assertTrue(refused.message!!.isNotEmpty())

        val uid = backend.usersCreate("テスト").profile.uid
        BackendStandin.expireTokens(uid)
        // After the token expires, the profile call fails with code 5 and the stored token is
        // dropped.
        assertEquals(5, failure<ServerException> { backend.usersMyProfile() }.statusCode)
        assertNull(backend.user.token)
        // The next call fetches a new token and succeeds for the same uid.
        assertEquals(uid, backend.usersMyProfile().profile.uid)
        assertNotNull(backend.user.token)
    }

    @Test
    fun anUnknownUserOnTheTokenCallIsLoggedOut() {
        val backend = backend()
        backend.usersCreate("テスト")
        BackendStandin.reset()
        // Code 100 logs the user out, which clears the stored user id.
        assertEquals(100, failure<ServerException> { backend.usersToken() }.statusCode)
        assertFalse(backend.user.hasUserId())
    }

    @Test
    fun aStatusOtherThan200IsAResponseException() {
        // Appending a path to the host yields HTTP 404, which becomes a ResponseException rather
        // than a ServerException.
        assertEquals(404, failure<ResponseException> { backend("localhost:48443/nowhere").usersToken() }.statusCode)
    }
}
