/*
 * Binds the native core library through JNA, mapping every declared method by its exact name onto
 * an exported symbol. INSTANCE loads the library once and runs the contract-version and checksum
 * checks on it before handing it out. Calls pass strings and structured values as
 * RustBuffer.ByValue, numbers as same-width primitives and a session as a Pointer. Each fn_ and
 * rustbuffer_ call and each future complete call takes a UniffiRustCallStatus as its last
 * argument, which the native side fills in. The rust_future families give each result type its own
 * poll, cancel, free and complete entry points.
 */
package net.ixleria.core

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Extending Library turns this interface into a JNA proxy. A symbol is looked up when its method
 * is first called, so a renamed method fails with UnsatisfiedLinkError at that call rather than at
 * load.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first callers share a single load.
         * If the initializer throws, nothing is cached, and the next access repeats the whole
         * load-and-check sequence.
         */
        internal val INSTANCE: UniffiLib by lazy {
            val libName = findLibraryName(componentName = "vibe_android_core")
            // Native.load throws UnsatisfiedLinkError when the named library cannot be found or
            // loaded.
            val lib = Native.load<UniffiLib>(libName, UniffiLib::class.java)
            // Verify the loaded library matches the bindings before first use
            uniffiCheckContractApiVersion(lib)
            // Both checks run on the local lib before it is returned, so no caller can reach
            // INSTANCE until they finish. If either check throws, that exception reaches whichever
            // code touched INSTANCE first.
            uniffiCheckApiChecksums(lib)
            // The last expression of the lazy block is the cached INSTANCE.
            lib
        }

        /**
         * This is initialized independently of INSTANCE: reading CLEANER runs only
         * UniffiCleaner.create() and does not load the library.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * clone_session adds one reference and returns the same pointer. Every method consumes the
     * reference it is handed (UniFFI 0.28); only the constructor's reference is released through
     * free_session.
     */
    fun uniffi_vibe_android_core_fn_clone_session(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * The session comes back as a bare Pointer. Failures are reported through uniffi_out_err
     * rather than through the return value, so callers must check the status before using the
     * pointer.
     */
    fun uniffi_vibe_android_core_fn_constructor_session_unlock(`vaultJson`: RustBuffer.ByValue,`password`: RustBuffer.ByValue,`account`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * The result is Unit, so a failure during release can only show up in the call status.
     */
    fun uniffi_vibe_android_core_fn_free_session(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * The RustBuffer arguments are passed by value, so the native side cannot change the Kotlin
     * structs. Anything this call produces comes back only in the returned RustBuffer.
     */
    fun uniffi_vibe_android_core_fn_func_add_next_account(`vaultJson`: RustBuffer.ByValue,`password`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_associated_token_address(`owner`: RustBuffer.ByValue,`mint`: RustBuffer.ByValue,`tokenProgram`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_change_password(`vaultJson`: RustBuffer.ByValue,`oldPassword`: RustBuffer.ByValue,`newPassword`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_classify_genesis(`genesis`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_core_version(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_create_vault(`phrase`: RustBuffer.ByValue,`password`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_create_vault_with(`phrase`: RustBuffer.ByValue,`password`: RustBuffer.ByValue,`passphrase`: RustBuffer.ByValue,`path`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_devnet_genesis(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_devnet_rpc_url(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_english_words(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_export_mnemonic(`vaultJson`: RustBuffer.ByValue,`password`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * lamports is passed directly as a Long, so no buffer is allocated for this argument.
     */
    fun uniffi_vibe_android_core_fn_func_format_sol_amount(`lamports`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * words is a Short, so an Int count must be narrowed with toShort() first. For example, 40000
     * would wrap to -25536.
     */
    fun uniffi_vibe_android_core_fn_func_generate_mnemonic(`words`: Short,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_import_wallet(`vaultJson`: RustBuffer.ByValue,`phrase`: RustBuffer.ByValue,`password`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_known_token_name(`mint`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_known_token_symbol(`mint`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_list_accounts(`vaultJson`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_lookup_tables(`txB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_mainnet_genesis(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_mainnet_rpc_url(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The result is a bare Long with no buffer to free. Errors have to be read from
     * uniffi_out_err.
     */
    fun uniffi_vibe_android_core_fn_func_parse_sol_amount(`text`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    /**
     * Even with no arguments, this still takes a call status, as every fn_ function here does.
     */
    fun uniffi_vibe_android_core_fn_func_phase1_max_sol(uniffi_out_err: UniffiRustCallStatus, 
    ): Double
    fun uniffi_vibe_android_core_fn_func_preview_address(`phrase`: RustBuffer.ByValue,`passphrase`: RustBuffer.ByValue,`path`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_preview_sign_message(`messageB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * JNA matches arguments purely by position. Swapping two parameters of the same type, such as
     * txB64 and user, would silently send each value to the wrong native parameter.
     */
    fun uniffi_vibe_android_core_fn_func_preview_transaction(`txB64`: RustBuffer.ByValue,`user`: RustBuffer.ByValue,`maxSolPerTx`: Double,`altAccounts`: RustBuffer.ByValue,`fromDapp`: Byte,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_rename_wallet(`vaultJson`: RustBuffer.ByValue,`id`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_vibe_android_core_fn_func_set_active_account(`vaultJson`: RustBuffer.ByValue,`id`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The answer is a raw Byte, not a Kotlin Boolean, so the caller has to convert it.
     */
    fun uniffi_vibe_android_core_fn_func_validate_mnemonic(`phrase`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_vibe_android_core_fn_func_vault_info(`vaultJson`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Every method_session_ function takes the session Pointer first and uniffi_out_err last.
     */
    fun uniffi_vibe_android_core_fn_method_session_address(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * lamports crosses as a signed 64-bit Long, which limits what Kotlin can pass to the range
     * -2^63 through 2^63-1.
     */
    fun uniffi_vibe_android_core_fn_method_session_build_sol_transfer(`ptr`: Pointer,`to`: RustBuffer.ByValue,`lamports`: Long,`recentBlockhash`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * decimals is a Short, amount is a Long and createDestinationAta is a Byte. Each Kotlin value
     * must be narrowed to exactly these widths, because JNA does not check the types against the
     * native declaration.
     */
    fun uniffi_vibe_android_core_fn_method_session_build_token_transfer(`ptr`: Pointer,`sourceAta`: RustBuffer.ByValue,`mint`: RustBuffer.ByValue,`destinationOwner`: RustBuffer.ByValue,`tokenProgram`: RustBuffer.ByValue,`decimals`: Short,`amount`: Long,`recentBlockhash`: RustBuffer.ByValue,`createDestinationAta`: Byte,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The locked state comes back as a Byte that the caller converts.
     */
    fun uniffi_vibe_android_core_fn_method_session_is_locked(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    /**
     * The result is Unit; whether locking failed is visible only in the call status.
     */
    fun uniffi_vibe_android_core_fn_method_session_lock(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_vibe_android_core_fn_method_session_max_sol_per_tx(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, 
    ): Double
    fun uniffi_vibe_android_core_fn_method_session_sign_message(`ptr`: Pointer,`messageB64`: RustBuffer.ByValue,`observedGenesis`: RustBuffer.ByValue,`expectedCluster`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * There are six positional arguments before the status, two of them Pointer and Byte. Order
     * must match the native symbol exactly.
     */
    fun uniffi_vibe_android_core_fn_method_session_sign_transaction(`ptr`: Pointer,`txB64`: RustBuffer.ByValue,`altAccounts`: RustBuffer.ByValue,`observedGenesis`: RustBuffer.ByValue,`expectedCluster`: RustBuffer.ByValue,`fromDapp`: Byte,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The checksum getters take no arguments and no call status, so they cannot report errors.
     * There is one getter for each constructor, fn_func_ and method_session_ entry above, but none
     * for clone_session or free_session.
     */
    fun uniffi_vibe_android_core_checksum_constructor_session_unlock(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_add_next_account(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_associated_token_address(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_change_password(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_classify_genesis(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_core_version(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_create_vault(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_create_vault_with(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_devnet_genesis(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_devnet_rpc_url(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_english_words(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_export_mnemonic(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_format_sol_amount(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_generate_mnemonic(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_import_wallet(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_known_token_name(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_known_token_symbol(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_list_accounts(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_lookup_tables(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_mainnet_genesis(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_mainnet_rpc_url(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_parse_sol_amount(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_phase1_max_sol(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_preview_address(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_preview_sign_message(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_preview_transaction(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_rename_wallet(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_set_active_account(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_validate_mnemonic(
    ): Short
    fun uniffi_vibe_android_core_checksum_func_vault_info(
    ): Short
    fun uniffi_vibe_android_core_checksum_method_session_address(
    ): Short
    fun uniffi_vibe_android_core_checksum_method_session_build_sol_transfer(
    ): Short
    fun uniffi_vibe_android_core_checksum_method_session_build_token_transfer(
    ): Short
    fun uniffi_vibe_android_core_checksum_method_session_is_locked(
    ): Short
    fun uniffi_vibe_android_core_checksum_method_session_lock(
    ): Short
    fun uniffi_vibe_android_core_checksum_method_session_max_sol_per_tx(
    ): Short
    fun uniffi_vibe_android_core_checksum_method_session_sign_message(
    ): Short
    fun uniffi_vibe_android_core_checksum_method_session_sign_transaction(
    ): Short
    /**
     * Like the checksum getters and the future poll, cancel and free calls, this takes no call
     * status.
     */
    fun ffi_vibe_android_core_uniffi_contract_version(
        
    ): Int
    /**
     * size is a signed Long; an allocation failure is reported through the status.
     */
    fun ffi_vibe_android_core_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_vibe_android_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The buffer is passed by value, so the Kotlin struct keeps its old fields after the call and
     * nothing on the Kotlin side marks it as freed.
     */
    fun ffi_vibe_android_core_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Because buf is passed by value, the native side cannot update the Kotlin struct in place.
     * The returned RustBuffer is the one to keep using.
     */
    fun ffi_vibe_android_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Each result type gets its own quartet of functions because JNA needs a fixed return type per
     * method. Across types, poll, cancel and free share identical signatures, and only complete
     * differs.
     */
    fun ffi_vibe_android_core_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    /**
     * cancel and free take only the handle and no call status, so neither can report a failure.
     */
    fun ffi_vibe_android_core_rust_future_cancel_u8(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_u8(`handle`: Long, 
    ): Unit
    /**
     * complete is the only call in the quartet that takes a status, so errors from the future
     * surface here. An unsigned u8 of 200 arrives as Byte -56; use toUByte() or "and 0xFF" to read
     * it back as 200.
     */
    fun ffi_vibe_android_core_rust_future_complete_u8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_vibe_android_core_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_i8(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_i8(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_complete_i8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_vibe_android_core_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_u16(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_u16(`handle`: Long, 
    ): Unit
    /**
     * A u16 of 40000 arrives as Short -25536.
     */
    fun ffi_vibe_android_core_rust_future_complete_u16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_vibe_android_core_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_i16(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_i16(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_complete_i16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_vibe_android_core_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_u32(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_u32(`handle`: Long, 
    ): Unit
    /**
     * A u32 of 3000000000 arrives as Int -1294967296.
     */
    fun ffi_vibe_android_core_rust_future_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_vibe_android_core_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_i32(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_i32(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_complete_i32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_vibe_android_core_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_u64(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_u64(`handle`: Long, 
    ): Unit
    /**
     * A u64 above Long.MAX_VALUE arrives negative; toULong() recovers it.
     */
    fun ffi_vibe_android_core_rust_future_complete_u64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_vibe_android_core_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_i64(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_i64(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_complete_i64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_vibe_android_core_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_f32(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_f32(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_complete_f32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Float
    fun ffi_vibe_android_core_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_f64(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_f64(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_complete_f64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Double
    fun ffi_vibe_android_core_rust_future_poll_pointer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_pointer(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_pointer(`handle`: Long, 
    ): Unit
    /**
     * This returns a raw Pointer, the same form in which the constructor returns a session.
     */
    fun ffi_vibe_android_core_rust_future_complete_pointer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun ffi_vibe_android_core_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_rust_buffer(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_rust_buffer(`handle`: Long, 
    ): Unit
    /**
     * This returns the buffer by value; the caller reads it and frees it with rustbuffer_free.
     */
    fun ffi_vibe_android_core_rust_future_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_vibe_android_core_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_cancel_void(`handle`: Long, 
    ): Unit
    fun ffi_vibe_android_core_rust_future_free_void(`handle`: Long, 
    ): Unit
    /**
     * The result is Unit, so the call status is the only outcome this reports.
     */
    fun ffi_vibe_android_core_rust_future_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
}
