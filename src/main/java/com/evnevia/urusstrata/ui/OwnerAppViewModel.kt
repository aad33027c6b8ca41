/*
 * Drives the owner app's screen state. It signs in, restores a saved token when created, loads
 * every data list for the signed-in owner and starts payments, writing each outcome into one
 * Compose-observed OwnerUiState. The access token is held both in SecureTokenStore and in the
 * private token field: login and restoreSession set both, and clearSession wipes both. Each
 * network action runs in viewModelScope, turns loading on around its work, and sends failures to
 * handleFailure or handleLoginFailure, where a 401 ends the session. Ordinary changes copy() the
 * current state, while session changes build a fresh OwnerUiState.
 */
package com.evnevia.urusstrata.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evnevia.urusstrata.data.ApiException
import com.evnevia.urusstrata.data.InvoiceItem
import com.evnevia.urusstrata.data.LedgerAccount
import com.evnevia.urusstrata.data.MobileApiClient
import com.evnevia.urusstrata.data.PaymentAccount
import com.evnevia.urusstrata.data.PropertyItem
import com.evnevia.urusstrata.data.ReceiptItem
import com.evnevia.urusstrata.security.SecureTokenStore
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The init block calls restoreSession, so building the view model can already launch a network
 * call.
 */
class OwnerAppViewModel(
    private val api: MobileApiClient,
    private val tokens: SecureTokenStore
) : ViewModel() {
    /**
     * Every method replaces the value rather than mutating it, so readers always see a new object.
     */
    val state: MutableState<OwnerUiState> = mutableStateOf(OwnerUiState())
    private var token: String? = null

    init {
        restoreSession()
    }

    fun login(email: String, password: String) {
        // Blank input is rejected without a request. Only the error changes, because update's
        // defaults keep the status message.
        if (email.isBlank() || password.isBlank()) {
            update("Masukkan e-mel dan kata laluan.")
            return
        }
        viewModelScope.launch {
            setLoading(true)
            runCatching { api.login(email, password) }
                .onSuccess { result ->
                    tokens.save(result.accessToken)
                    token = result.accessToken
                    // Replaces the whole state rather than copying it, so nothing from an earlier
                    // session survives. loading stays true until the loadAll below finishes.
                    state.value = OwnerUiState(booting = false, authenticated = true, loading = true, user = result.user)
                    loadAll(result.accessToken)
                }
                .onFailure(::handleLoginFailure)
            // This runs after both success and failure, so loading clears once the data load or
            // the failure message has been handled.
            setLoading(false)
        }
    }

    fun logout() {
        // The token is read before launching, and a failed server logout is ignored, so the local
        // sign-out always happens.
        val current = token
        viewModelScope.launch {
            if (current != null) runCatching { api.logout(current) }
            clearSession(showMessage = true)
        }
    }

    fun selectTab(tab: OwnerTab) {
        // Switching tab drops any pending checkoutUrl and both messages so they don't carry over.
        state.value = state.value.copy(
            selectedTab = tab,
            checkoutUrl = null,
            statusMessage = null,
            errorMessage = null
        )
    }

    fun selectProperty(key: String) {
        state.value = state.value.copy(
            selectedPropertyKey = key,
            statusMessage = null,
            errorMessage = null
        )
    }

    fun refresh() {
        // When requireToken returns null, it has already reset the state.
        val current = requireToken() ?: return
        viewModelScope.launch {
            setLoading(true)
            loadAll(current)
            setLoading(false)
        }
    }

    fun initiatePayment(account: PaymentAccount, amount: String) {
        val current = requireToken() ?: return
        val target = account.paymentTarget
        // This check runs before launching, so an unavailable account only gets a message and
        // loading is never set. After it, target is known to be non-blank.
        if (!account.paymentEnabled || target.isNullOrBlank()) {
            update("Pembayaran belum tersedia untuk unit ini.")
            return
        }
        viewModelScope.launch {
            setLoading(true)
            runCatching { api.initiatePayment(current, target, amount) }
                .onSuccess { result ->
                    state.value = state.value.copy(
                        checkoutUrl = result.checkoutUrl,
                        statusMessage = "Checkout DOKU Sandbox telah disediakan.",
                        errorMessage = null
                    )
                }
                .onFailure(::handleFailure)
            setLoading(false)
        }
    }

    fun checkoutOpened() {
        // Clearing the URL once the checkout has been handed off means the state no longer carries
        // it.
        state.value = state.value.copy(checkoutUrl = null)
    }

    fun clearMessages() {
        state.value = state.value.copy(statusMessage = null, errorMessage = null)
    }

    private fun restoreSession() {
        // With no stored token, a fresh logged-out state is shown. If the stored token is rejected
        // by me(), it is wiped without a message; any other failure keeps it and shows the error.
        val stored = tokens.read()
        if (stored == null) {
            state.value = OwnerUiState(booting = false)
            return
        }
        // The token is set before me() answers, so requireToken finds it while the check is
        // running.
        token = stored
        viewModelScope.launch {
            runCatching { api.me(stored) }
                .onSuccess { user ->
                    state.value = OwnerUiState(booting = false, authenticated = true, loading = true, user = user)
                    loadAll(stored)
                    // loading was set true in the fresh state above. loadAll handles its own
                    // failures, so this line runs either way.
                    setLoading(false)
                }
                .onFailure { error ->
                    if (error is ApiException && error.statusCode == 401) clearSession(showMessage = false)
                    else handleFailure(error)
                }
        }
    }

    /**
     * Fetches all five lists at once and commits them together. If any request throws,
     * coroutineScope cancels the rest, the old lists stay, and the error goes to handleFailure.
     */
    private suspend fun loadAll(current: String) {
        runCatching {
            coroutineScope {
                val properties = async { api.properties(current) }
                val ledger = async { api.ledger(current) }
                val invoices = async { api.invoices(current) }
                val receipts = async { api.receipts(current) }
                val payAccounts = async { api.payAccounts(current) }
                DataBundle(
                    properties = properties.await(),
                    ledger = ledger.await(),
                    invoices = invoices.await(),
                    receipts = receipts.await(),
                    payAccounts = payAccounts.await()
                )
            }
        }
            .onSuccess { bundle ->
                val propertyKeys = bundle.properties.map { propertyKey(it.databaseCode, it.unitNo) } +
                    bundle.ledger.map { propertyKey(it.databaseCode, it.unitNo) } +
                    bundle.payAccounts.map { propertyKey(it.databaseCode, it.unitNo) }
                // Keys come from properties, then ledger, then payment accounts, and distinct
                // keeps the first occurrence. This means a unit from properties is preferred as
                // the fallback. Invoices and receipts add no keys.
                val unique = propertyKeys.distinct()
                // Keep the current selection if it still exists, otherwise fall back to the first unit
                val selected = state.value.selectedPropertyKey?.takeIf(unique::contains) ?: unique.firstOrNull()
                state.value = state.value.copy(
                    selectedPropertyKey = selected,
                    properties = bundle.properties,
                    ledger = bundle.ledger,
                    invoices = bundle.invoices,
                    receipts = bundle.receipts,
                    payAccounts = bundle.payAccounts,
                    errorMessage = null
                )
            }
            .onFailure(::handleFailure)
    }

    /**
     * Holds one complete fetch, so the state changes only when every list has arrived.
     */
    private data class DataBundle(
        val properties: List<PropertyItem>,
        val ledger: List<LedgerAccount>,
        val invoices: List<InvoiceItem>,
        val receipts: List<ReceiptItem>,
        val payAccounts: List<PaymentAccount>
    )

    private fun requireToken(): String? {
        val current = token
        /**
         * A missing token is treated as an ended session and the state is reset silently, so
         * callers can simply return.
         */
        if (current == null) {
            clearSession(showMessage = false)
        }
        return current
    }

    private fun handleLoginFailure(error: Throwable) {
        val message = when (error) {
            is ApiException -> when (error.statusCode) {
                // Only during login does 401 mean bad credentials. Elsewhere, handleFailure treats
                // it as an expired session.
                401 -> "E-mel atau kata laluan tidak sah. Gunakan akaun Owner Portal."
                else -> error.message
            }
            else -> "Tidak dapat menghubungi perkhidmatan DEV. Sila cuba semula."
        }
        // Passing null also clears any status message, such as the session-ended notice.
        update(message, null)
    }

    private fun handleFailure(error: Throwable) {
        // A 401 from any call after login means the token is no longer accepted, so the session is
        // dropped with a message instead of showing an error.
        if (error is ApiException && error.statusCode == 401) {
            clearSession(showMessage = true)
            return
        }
        val message = when (error) {
            is ApiException -> when (error.statusCode) {
                403 -> "Akses Owner belum lengkap atau identiti belum disahkan."
                else -> error.message
            }
            else -> "Tidak dapat menghubungi perkhidmatan DEV. Sila cuba semula."
        }
        update(message, null)
    }

    private fun setLoading(value: Boolean) {
        state.value = state.value.copy(loading = value)
    }

    private fun update(
        errorMessage: String? = state.value.errorMessage,
        statusMessage: String? = state.value.statusMessage
    ) {
        // booting is always set false, so a failure during restore still ends the booting state.
        state.value = state.value.copy(booting = false, statusMessage = statusMessage, errorMessage = errorMessage)
    }

    private fun clearSession(showMessage: Boolean) {
        tokens.clear()
        token = null
        // A new state discards the user, the lists and the selection from the ended session.
        state.value = OwnerUiState(
            booting = false,
            statusMessage = if (showMessage) "Sesi telah tamat. Sila log masuk semula." else null
        )
    }

    companion object {
        /**
         * Joins the database code and unit number; for example, (A1, 12) gives A1::12. This is the
         * key stored in selectedPropertyKey.
         */
        fun propertyKey(databaseCode: String, unitNo: String): String = "$databaseCode::$unitNo"

        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return OwnerAppViewModel(
                    MobileApiClient("https://api.owner-portal.example/api/mobile/v1/"),
                    SecureTokenStore(context)
                ) as T
            }
        }
    }
}
