/*
 * Exposes the native core library to Kotlin through JNA, wrapping every exported call in a status
 * check. Each public function lowers its Kotlin arguments with an FfiConverter and calls the
 * matching symbol on UniffiLib.INSTANCE with a fresh UniffiRustCallStatus. It then checks that
 * status and only afterwards lifts the returned value into a Kotlin type. Functions marked @Throws
 * send error statuses through CoreException.ErrorHandler, and the rest use the handler for calls
 * with no declared error type. The trait-interface helpers work the other way, recording Kotlin
 * exceptions in a status for the native side to read.
 */
package net.ixleria.core

import android.os.Build
import com.sun.jna.Library
import com.sun.jna.Native

/**
 * These codes are written into UniffiRustCallStatus.code by the trait-interface helpers below:
 * ERROR (1) when a declared error type was caught, UNEXPECTED_ERROR (2) for any other Exception.
 */
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

// Runs an FFI call and turns a failed call status into an exception through the given handler.
private inline fun <U, E : Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    // A new status is made for every call, so one call's result can never leak into the next
    // check; the callback hands it to the native function, which fills it in.
    val status = UniffiRustCallStatus()
    // The raw return value is kept before the status is checked; if the check throws, it is
    // dropped and the caller's lift never runs on it.
    val return_value = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

/**
 * The checks run in a fixed order: success returns at once, a declared error is lifted by the
 * handler, any code that is neither error nor panic becomes an InternalException, and a panic is
 * reported last.
 */
internal fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    }
    if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    }
    // This branch catches every code that isSuccess, isError and isPanic all reject, so an
    // unrecognised status still ends in an exception rather than a silent return.
    if (!status.isPanic()) {
        throw InternalException("Unknown rust call status: $status.code")
    }
    // A panic may carry its message in the error buffer
    if (status.error_buf.len > 0) {
        throw InternalException(FfiConverterString.lift(status.error_buf))
    }
    // This is reached only for a panic whose error buffer has length 0, so there is no message to
    // lift.
    throw InternalException("Rust panic")
}

// FFI call for functions that declare no error type.
private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Used by the public functions without @Throws; an error status is still checked, but it is
    // lifted by the null handler instead of CoreException.ErrorHandler.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs a Kotlin callback for the native side. On success callStatus is left as the caller set it.
 * Any Exception, from makeCall or from writeReturn, sets UNEXPECTED_ERROR with the exception's
 * toString text as the message. Throwables that are not Exceptions are not caught here.
 */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn runs only if makeCall returned normally, so a partial result is never
        // written.
        writeReturn(makeCall())
    } catch (e: Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * E is reified so the `is E` test can be made at run time. A declared error is lowered by
 * lowerError and marked ERROR, and every other Exception becomes UNEXPECTED_ERROR carrying its
 * toString text.
 */
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

/**
 * Returns the library name that JNA loads. A system property overrides the fixed name. For
 * example, with componentName "core" the property read is uniffi.component.core.libraryOverride;
 * when it is unset, the result is "vibe_android_core", which JNA maps to libvibe_android_core.so
 * on Android.
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "vibe_android_core"
}

/**
 * The reified Lib type supplies the interface class that Native.load binds to; if the library
 * cannot be found, the JNA load error propagates from here.
 */
private inline fun <reified Lib : Library> loadIndirect(componentName: String): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // This constant must equal the value the loaded library reports, or every later call would be
    // made against a calling contract the bindings do not follow.
    val bindings_contract_version = 26
    val scaffolding_contract_version = lib.ffi_vibe_android_core_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Checks 29 free functions, 8 session methods and 1 constructor against fixed checksums, throwing
 * on the first mismatch. The library returns each checksum as a signed 16-bit Short, so some
 * constants are written negative. When a native signature changes, its constant here must change
 * with it.
 */
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    if (lib.uniffi_vibe_android_core_checksum_func_add_next_account() != (-24716).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_associated_token_address() != (-24736).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_change_password() != (-14419).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_classify_genesis() != (-25978).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_core_version() != 15233.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_create_vault() != (-3212).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_create_vault_with() != (-7091).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_devnet_genesis() != 4608.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_devnet_rpc_url() != 20806.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_english_words() != (-19718).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_export_mnemonic() != 23095.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_format_sol_amount() != 31137.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_generate_mnemonic() != (-12351).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_import_wallet() != 3919.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_known_token_name() != (-14675).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_known_token_symbol() != (-32329).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_list_accounts() != 7333.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_lookup_tables() != 14700.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_mainnet_genesis() != (-10877).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_mainnet_rpc_url() != 32595.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_parse_sol_amount() != 8454.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_phase1_max_sol() != (-10426).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_preview_address() != 28147.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_preview_sign_message() != 30989.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_preview_transaction() != 24239.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_rename_wallet() != (-10166).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_set_active_account() != 32670.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_validate_mnemonic() != (-8186).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_func_vault_info() != (-5074).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // From here on the checks cover the session object's methods and then its unlock constructor,
    // not free functions.
    if (lib.uniffi_vibe_android_core_checksum_method_session_address() != (-31820).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_method_session_build_sol_transfer() != 1554.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_method_session_build_token_transfer() != 10456.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_method_session_is_locked() != 6789.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_method_session_lock() != 6475.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_method_session_max_sol_per_tx() != (-30951).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_method_session_sign_message() != (-22888).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_method_session_sign_transaction() != 19313.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vibe_android_core_checksum_constructor_session_unlock() != (-20763).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Runs block and calls destroy in finally, so cleanup happens whether block returns or throws. A
 * null receiver skips destroy. The block's result or exception is what the caller sees, because
 * any failure inside destroy is swallowed.
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        block(this)
    } finally {
        try {
            this?.destroy()
        } catch (e: Throwable) {
            // destroy errors are ignored
        }
    }

// Prefer the platform cleaner on newer Android versions, fall back to the JNA one otherwise.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // Chosen when SDK_INT is API 34 or higher; older devices take the JNA-based cleaner below.
        AndroidSystemCleaner()
    } else {
        UniffiJnaCleaner()
    }

/**
 * Like every wrapper below, all arguments are lowered before the native call, and the String
 * result is lifted only after uniffiCheckCallStatus passes; an error status is raised as
 * CoreException.
 */
@Throws(CoreException::class)
public fun `addNextAccount`(`vaultJson`: String, `password`: String, `name`: String): String =
    FfiConverterString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_add_next_account(FfiConverterString.lower(`vaultJson`), FfiConverterString.lower(`password`), FfiConverterString.lower(`name`), status)
})


/**
 * Takes three strings (owner, mint, tokenProgram) and returns the native result as a String; a
 * native error status is raised as CoreException.
 */
@Throws(CoreException::class)
public fun `associatedTokenAddress`(`owner`: String, `mint`: String, `tokenProgram`: String): String =
    FfiConverterString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_associated_token_address(FfiConverterString.lower(`owner`), FfiConverterString.lower(`mint`), FfiConverterString.lower(`tokenProgram`), status)
})


/**
 * Passes the vault JSON with both passwords in one call; any error status is raised as
 * CoreException, and then no result is lifted.
 */
@Throws(CoreException::class)
public fun `changePassword`(`vaultJson`: String, `oldPassword`: String, `newPassword`: String): String =
    FfiConverterString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_change_password(FfiConverterString.lower(`vaultJson`), FfiConverterString.lower(`oldPassword`), FfiConverterString.lower(`newPassword`), status)
})


/**
 * Has no declared error type, so a failure here does not come back as CoreException but goes
 * through the null handler.
 */
public fun `classifyGenesis`(`genesis`: String): String =
    FfiConverterString.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_classify_genesis(FfiConverterString.lower(`genesis`), status)
})


/**
 * Takes no arguments; the only work on the Kotlin side is lifting the returned string.
 */
public fun `coreVersion`(): String =
    FfiConverterString.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_core_version(status)
})


/**
 * The two-argument form of vault creation; createVaultWith also takes a passphrase and a
 * derivation path.
 */
@Throws(CoreException::class)
public fun `createVault`(`phrase`: String, `password`: String): String =
    FfiConverterString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_create_vault(FfiConverterString.lower(`phrase`), FfiConverterString.lower(`password`), status)
})


/**
 * `create_vault` with an explicit derivation path and optional BIP-39 passphrase.
 */
@Throws(CoreException::class)
public fun `createVaultWith`(`phrase`: String, `password`: String, `passphrase`: String, `path`: String): String =
    FfiConverterString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_create_vault_with(FfiConverterString.lower(`phrase`), FfiConverterString.lower(`password`), FfiConverterString.lower(`passphrase`), FfiConverterString.lower(`path`), status)
})


/**
 * A constant-style getter with no arguments and no declared error type.
 */
public fun `devnetGenesis`(): String =
    FfiConverterString.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_devnet_genesis(status)
})


/**
 * Same shape as devnetGenesis: no arguments, a String lifted from the native result.
 */
public fun `devnetRpcUrl`(): String =
    FfiConverterString.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_devnet_rpc_url(status)
})


/**
 * The result is lifted by FfiConverterSequenceString, so the caller receives a Kotlin List<String>
 * rather than one joined string.
 */
public fun `englishWords`(): List<String> =
    FfiConverterSequenceString.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_english_words(status)
})


/**
 * Needs the vault JSON and its password; an error status surfaces as CoreException before any
 * phrase is lifted.
 */
@Throws(CoreException::class)
public fun `exportMnemonic`(`vaultJson`: String, `password`: String): String =
    FfiConverterString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_export_mnemonic(FfiConverterString.lower(`vaultJson`), FfiConverterString.lower(`password`), status)
})


/**
 * The amount is lowered as an unsigned 64-bit value, so every ULong from 0 to 18446744073709551615
 * can be passed without a sign problem.
 */
public fun `formatSolAmount`(`lamports`: ULong): String =
    FfiConverterString.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_format_sol_amount(FfiConverterULong.lower(`lamports`), status)
})


/**
 * The word count goes across as an unsigned 16-bit value; any error status from the native side is
 * raised as CoreException.
 */
@Throws(CoreException::class)
public fun `generateMnemonic`(`words`: UShort): String =
    FfiConverterString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_generate_mnemonic(FfiConverterUShort.lower(`words`), status)
})


/**
 * Takes four strings, all lowered in the order listed before the call; a failure is reported as
 * CoreException.
 */
@Throws(CoreException::class)
public fun `importWallet`(`vaultJson`: String, `phrase`: String, `password`: String, `name`: String): String =
    FfiConverterString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_import_wallet(FfiConverterString.lower(`vaultJson`), FfiConverterString.lower(`phrase`), FfiConverterString.lower(`password`), FfiConverterString.lower(`name`), status)
})


/**
 * Has no declared error type; for any mint string the caller gets a String back unless the call
 * panics.
 */
public fun `knownTokenName`(`mint`: String): String =
    FfiConverterString.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_known_token_name(FfiConverterString.lower(`mint`), status)
})


/**
 * Pairs with knownTokenName: same single mint argument and the same error handling.
 */
public fun `knownTokenSymbol`(`mint`: String): String =
    FfiConverterString.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_known_token_symbol(FfiConverterString.lower(`mint`), status)
})


/**
 * The result is lifted by FfiConverterSequenceTypeAccountSummary into a list of AccountSummary
 * values; an error status is raised as CoreException first.
 */
@Throws(CoreException::class)
public fun `listAccounts`(`vaultJson`: String): List<AccountSummary> =
    FfiConverterSequenceTypeAccountSummary.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_list_accounts(FfiConverterString.lower(`vaultJson`), status)
})


/**
 * Takes base64 transaction text and returns a list of strings; text the native side rejects is
 * reported as CoreException.
 */
@Throws(CoreException::class)
public fun `lookupTables`(`txB64`: String): List<String> =
    FfiConverterSequenceString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_lookup_tables(FfiConverterString.lower(`txB64`), status)
})


/**
 * No arguments and no declared error type, like devnetGenesis.
 */
public fun `mainnetGenesis`(): String =
    FfiConverterString.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_mainnet_genesis(status)
})


/**
 * No arguments and no declared error type, like devnetRpcUrl.
 */
public fun `mainnetRpcUrl`(): String =
    FfiConverterString.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_mainnet_rpc_url(status)
})


/**
 * The inverse direction of formatSolAmount in types: String in, ULong out; input the native side
 * rejects is raised as CoreException.
 */
@Throws(CoreException::class)
public fun `parseSolAmount`(`text`: String): ULong =
    FfiConverterULong.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_parse_sol_amount(FfiConverterString.lower(`text`), status)
})


/**
 * The result is lifted as a Double, the same type previewTransaction takes for maxSolPerTx.
 */
public fun `phase1MaxSol`(): Double =
    FfiConverterDouble.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_phase1_max_sol(status)
})


/**
 * Takes the same phrase, passphrase and path inputs as createVaultWith, but no password; a failure
 * is raised as CoreException.
 */
@Throws(CoreException::class)
public fun `previewAddress`(`phrase`: String, `passphrase`: String, `path`: String): String =
    FfiConverterString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_preview_address(FfiConverterString.lower(`phrase`), FfiConverterString.lower(`passphrase`), FfiConverterString.lower(`path`), status)
})


/**
 * Retourne le Full View de près pour une signature de message hors-chaîne.
 */
public fun `previewSignMessage`(`messageB64`: String): MessageView =
    FfiConverterTypeMessageView.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_preview_sign_message(FfiConverterString.lower(`messageB64`),status)
})


/**
 * Retourne le Full View de près pour une transaction base64+bincode.
 *
 * - `user` : pk base58 du signataire
 * - `max_sol_per_tx` : cap utilisateur en SOL
 * - `alt_accounts` : pks résolus des lookup tables
 */
public fun `previewTransaction`(`txB64`: String, `user`: String, `maxSolPerTx`: Double, `altAccounts`: List<AltAccount>, `fromDapp`: Boolean): TxPreview =
    FfiConverterTypeTxPreview.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_preview_transaction(FfiConverterString.lower(`txB64`),FfiConverterString.lower(`user`),FfiConverterDouble.lower(`maxSolPerTx`),FfiConverterSequenceTypeAltAccount.lower(`altAccounts`),FfiConverterBoolean.lower(`fromDapp`),status)
})


/**
 * Takes the vault JSON, an id and a new name, and returns the native String result; an error
 * status is raised as CoreException.
 */
@Throws(CoreException::class)
public fun `renameWallet`(`vaultJson`: String, `id`: String, `name`: String): String =
    FfiConverterString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_rename_wallet(FfiConverterString.lower(`vaultJson`), FfiConverterString.lower(`id`), FfiConverterString.lower(`name`), status)
})


/**
 * Set the active account by id.
 */
@Throws(CoreException::class)
public fun `setActiveAccount`(`vaultJson`: String, `id`: String): String =
    FfiConverterString.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_set_active_account(
    FfiConverterString.lower(`vaultJson`),FfiConverterString.lower(`id`),status)
})


/**
 * Check whether a BIP-39 mnemonic is valid.
 */
public fun `validateMnemonic`(`phrase`: String): Boolean =
    FfiConverterBoolean.lift(uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_validate_mnemonic(FfiConverterString.lower(`phrase`),status)
})


/**
 * The result is lifted by FfiConverterTypeVaultInfo into a VaultInfo record; an error status is
 * raised as CoreException before that lift.
 */
@Throws(CoreException::class)
public fun `vaultInfo`(`vaultJson`: String): VaultInfo =
    FfiConverterTypeVaultInfo.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { status ->
        UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_func_vault_info(FfiConverterString.lower(`vaultJson`), status)
})
