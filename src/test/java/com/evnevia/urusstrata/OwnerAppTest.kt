package com.evnevia.urusstrata

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evnevia.urusstrata.data.MobileApiClient
import com.evnevia.urusstrata.security.SecureTokenStore
import com.evnevia.urusstrata.stubs.MobileApiStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each test runs a job through MainActivity against the stand-in API in stubs/. */
@RunWith(RobolectricTestRunner::class)
class OwnerAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val tokens get() = SecureTokenStore(ApplicationProvider.getApplicationContext())

    @Before
    fun resetStub() = stub.reset()

    @After
    fun close() {
        scenario?.close()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun node(text: String) = compose.onNodeWithText(text, substring = true)

    private fun logIn(email: String, password: String) {
        compose.onNodeWithText("E-mel").performTextInput(email)
        compose.onNodeWithText("Kata laluan").performTextInput(password)
        compose.onNodeWithText("Log masuk").performClick()
    }

    private fun launchAndLogIn() {
        launch()
        waitFor("Log masuk")
        logIn(EMAIL, PASSWORD)
        waitFor("Unit A-12-3")
    }

    @Test
    fun startShowsLoginScreen() {
        launch()
        waitFor("Log masuk")
        node("Kata laluan").assertExists()
    }

    @Test
    fun logInChecksFieldsAndPasswordThenLoadsData() {
        launch()
        waitFor("Log masuk")
        compose.onNodeWithText("Log masuk").performClick()
        waitFor("Masukkan e-mel dan kata laluan.")
        logIn(EMAIL, "salah")
        waitFor("E-mel atau kata laluan tidak sah. Gunakan akaun Owner Portal.")
        compose.onNodeWithText("Kata laluan").performTextClearance()
        compose.onNodeWithText("Kata laluan").performTextInput(PASSWORD)
        compose.onNodeWithText("Log masuk").performClick()
        waitFor("Unit A-12-3")
        node("INV-A-0901").assertExists()
        assertNotNull(tokens.read())
    }

    @Test
    fun storedSessionIsRestoredAndRevokedOneWiped() {
        tokens.save(runBlocking { MobileApiClient(API).login(EMAIL, PASSWORD).accessToken })
        launch()
        waitFor("Unit A-12-3")
        scenario?.close()
        stub.sessions.clear()
        launch()
        waitFor("Log masuk")
        assertNull(tokens.read())
        node("Sesi telah tamat").assertDoesNotExist()
    }

    @Test
    fun homeShowsSelectedUnitAndInvoiceDetail() {
        launchAndLogIn()
        node("RCP-A-0915").assertExists()
        node("B-05-1").performClick()
        waitFor("Unit B-05-1")
        node("INV-A-0901").assertDoesNotExist()
        node("RCP-B-0920").assertExists()
        node("INV-B-0901").performScrollTo().performClick()
        waitFor("Butiran Invois")
        node("Tarikh akhir: 2026-09-30").assertExists()
        compose.onNodeWithText("Tutup").performClick()
        node("Butiran Invois").assertDoesNotExist()
    }

    @Test
    fun ledgerFiltersEventsAndOpensDetail() {
        launchAndLogIn()
        compose.onNodeWithText("Ledger").performClick()
        waitFor("Baki akhir: 75.00")
        compose.onNodeWithText("Caj").performClick()
        node("RCP-A-0915").assertDoesNotExist()
        node("INV-A-1001").assertExists()
        compose.onAllNodesWithText("Bayaran").onLast().performClick()
        node("INV-A-1001").assertDoesNotExist()
        compose.onNodeWithText("Semua").performClick()
        node("INV-A-1001").assertExists()
        node("RCP-A-0915").performClick()
        waitFor("Butiran Transaksi")
        node("Baki: 50.00").assertExists()
    }

    @Test
    fun paymentOpensCheckoutOrSaysWhyNot() {
        launchAndLogIn()
        compose.onNodeWithText("Bayaran").performClick()
        waitFor("Tertunggak: 75.00")
        compose.onNodeWithText("Bayar").performClick()
        waitFor("Checkout DOKU Sandbox telah disediakan.")
        scenario!!.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertTrue(intent.dataString!!.startsWith("https://checkout.owner-portal.example/pay/PAY-"))
        }
        compose.onNodeWithText("Amaun").performTextClearance()
        compose.onNodeWithText("Amaun").performTextInput("2500")
        compose.onNodeWithText("Bayar").performClick()
        waitFor("Amaun mesti antara 10.00 dan 2000.00.")
        node("B-05-1").performClick()
        compose.onNodeWithText("Bayar").performClick()
        waitFor("Pembayaran belum tersedia untuk unit ini.")
    }

    @Test
    fun profileShowsUserAndLogOutEndsSession() {
        launchAndLogIn()
        val token = tokens.read()
        compose.onNodeWithText("Profil").performClick()
        compose.onNodeWithText("Aminah Hassan").assertExists()
        compose.onNodeWithText("Log keluar").performClick()
        waitFor("Sesi telah tamat. Sila log masuk semula.")
        node("Log masuk").assertExists()
        assertNull(tokens.read())
        assertFalse(stub.sessions.containsKey(token))
    }

    @Test
    fun refreshShowsDataChangedOnServer() {
        launchAndLogIn()
        val unit = stub.owners.getJSONObject(0).getJSONArray("units").getJSONObject(0)
        unit.getJSONArray("receipts").put(
            JSONObject().put("receipt_reference", "RCP-A-1020").put("receipt_date", "2026-10-20")
                .put("description", "Bayaran dalam talian").put("payment_amount", "75.00"),
        )
        compose.onNodeWithText("Muat semula").performClick()
        waitFor("RCP-A-1020")
    }

    @Test
    fun revokedTokenEndsSessionAndUnverifiedOwnerSeesDismissableError() {
        launchAndLogIn()
        stub.sessions.clear()
        compose.onNodeWithText("Muat semula").performClick()
        waitFor("Sesi telah tamat. Sila log masuk semula.")
        logIn("lim@example.com", "Belum#2026")
        waitFor("Akses Owner belum lengkap atau identiti belum disahkan.")
        compose.onNodeWithText("Abaikan").performClick()
        node("Akses Owner").assertDoesNotExist()
    }

    companion object {
        const val API = "https://api.owner-portal.example/api/mobile/v1/"
        const val EMAIL = "aminah@example.com"
        const val PASSWORD = "Rahsia#2026"
        val stub by lazy {
            MobileApiStub(File("stubs/api-data.json"), File("target/test-tls.p12"), "changeit").apply { start() }
        }
    }
}
