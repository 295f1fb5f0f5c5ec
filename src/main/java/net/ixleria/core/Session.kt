/*
 * Wraps a native object reached through UniFFI calls and counts references, so the handle is freed
 * only after destroy() has run and every in-flight call has returned. Each method goes through
 * callWithPointer, which takes a call reference and passes a cloned handle to one native function
 * together with a fresh UniffiRustCallStatus. The method then checks that status and converts the
 * raw result with an FfiConverter lift; arguments are sent the other way with lower. The
 * companion's unlock builds new instances from a native constructor, and the UniffiCleanAction
 * registered at construction frees the handle.
 */
package net.ixleria.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A live, unlocked wallet session backed by a Rust object.
 *
 * The UniFFI-generated object pattern with `Cleanable`: `destroy()` / `close()` release the
 * Rust handle once no call is in flight.
 */
open class Session : Disposable, AutoCloseable, SessionInterface {

    /**
     * The clean action gets the same pointer as the field, so destroy() and the last finishing
     * call free exactly this native object through cleanable.clean().
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any attempt to actually use
     * an object constructed this way will fail as there is no connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With a null pointer the registered action frees nothing, and any method call fails at
        // pointer!! in uniffiClonePointer.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 because the object itself holds one reference, which destroy() drops; each
     * running call adds one more. Example: destroy() during one call moves 2 to 1, and the call
     * finishing moves 1 to 0, which triggers clean().
     */
    private val callCounter = AtomicLong(1L)

    override fun destroy() {
        // The flag makes repeated destroy() or close() calls drop the self reference only once, so
        // the count cannot fall below the number of calls still running.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * close() just delegates, because destroy() already ignores repeat calls through wasDestroyed.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Runs [block] with a cloned pointer while holding a call reference, so the Rust object
     * is not freed while the call is in progress.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Read and compareAndSet are retried in a loop, so a concurrent change to the count
        // between the two steps causes a retry instead of a lost update.
        while (true) {
            val c = this.callCounter.get()
            // Zero means the self reference and every call have been released and clean() has been
            // triggered, so no new call may start on the freed handle.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            // The count is raised before the handle is used, which keeps a concurrent destroy()
            // from bringing it to zero while the block runs.
            if (this.callCounter.compareAndSet(c, c + 1L)) {
                break
            }
        }

        try {
            // The block receives a fresh clone from uniffiClonePointer rather than the stored
            // pointer.
            return block(this.uniffiClonePointer())
        } finally {
            // Whichever release brings the count to zero, destroy() or the last call, runs
            // clean(). Calls refuse to start at zero, so zero is reached only once.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        // The pointer!! throws NullPointerException for instances built with NoPointer.
        val value = UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_clone_session(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return value
    }

    /**
     * The wallet's Solana address.
     */
    override fun address(): String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_method_session_address(
                it,
                status,
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }

    /**
     * Build an SPL-Token transfer transaction.
     */
    @Throws(net.ixleria.core.CoreException::class)
    override fun buildTokenTransfer(
        sourceAta: kotlin.String,
        mint: kotlin.String,
        destinationOwner: kotlin.String,
        tokenProgram: kotlin.String,
        decimals: kotlin.UShort,
        amount: kotlin.ULong,
        recentBlockhash: kotlin.String,
        createDestinationAta: kotlin.Boolean
    ): String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            // Arguments are lowered in the order of the native signature, with status passed last
            // as in every call here.
            val value = UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_method_session_build_token_transfer(
                it,
                FfiConverterString.lower(sourceAta),
                FfiConverterString.lower(mint),
                FfiConverterString.lower(destinationOwner),
                FfiConverterString.lower(tokenProgram),
                FfiConverterUShort.lower(decimals),
                FfiConverterULong.lower(amount),
                FfiConverterString.lower(recentBlockhash),
                FfiConverterBoolean.lower(createDestinationAta),
                status,
            )
            // Fallible methods check with CoreException.ErrorHandler, which surfaces native errors
            // as the CoreException declared in @Throws. Infallible ones such as address use the
            // null handler.
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }

    override fun isLocked(): Boolean =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_method_session_is_locked(
                it,
                status,
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterBoolean.lift(it)
        }

    /**
     * Lock the session.
     */
    override fun lock() =
        callWithPointer {
            val status = UniffiRustCallStatus()
            // The lock call returns Unit, so only the status is checked and nothing is lifted.
            UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_method_session_lock(
                it,
                status,
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }

    /**
     * Maximum SOL spend allowed per transaction.
     */
    override fun maxSolPerTx(): Double =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_method_session_max_sol_per_tx(
                it,
                status,
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterDouble.lift(it)
        }

    /**
     * Sign a base64-encoded message and return its signature.
     */
    @Throws(net.ixleria.core.CoreException::class)
    override fun signMessage(
        messageB64: kotlin.String,
        observedGenesis: kotlin.String,
        expectedCluster: kotlin.String
    ): String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_method_session_sign_message(
                it,
                FfiConverterString.lower(messageB64),
                FfiConverterString.lower(observedGenesis),
                FfiConverterString.lower(expectedCluster),
                status,
            )
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }

    /**
     * Sign a serialized transaction (base64).
     */
    @Throws(net.ixleria.core.CoreException::class)
    override fun signTransaction(txB64: String, altAccounts: List<AltAccount>, observedGenesis: String, expectedCluster: String, fromDapp: kotlin.Boolean): SignedTx =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_method_session_sign_transaction(
                it,
                FfiConverterString.lower(txB64),
                FfiConverterSequenceTypeAltAccount.lower(altAccounts),
                FfiConverterString.lower(observedGenesis),
                FfiConverterString.lower(expectedCluster),
                FfiConverterBoolean.lower(fromDapp),
                status,
            )
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            value
        }.let {
            // The result is lifted into a SignedTx record instead of a plain string.
            FfiConverterTypeSignedTx.lift(it)
        }

    /**
     * Build a native SOL transfer to `to` using the caller-supplied `recentBlockhash`.
     */
    @Throws(net.ixleria.core.CoreException::class)
    override fun buildSolTransfer(to: kotlin.String, lamports: kotlin.ULong, recentBlockhash: kotlin.String): String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_method_session_build_sol_transfer(
                it,
                FfiConverterString.lower(to),
                FfiConverterULong.lower(lamports),
                FfiConverterString.lower(recentBlockhash),
                status,
            )
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }

    companion object {
        /**
         * Unlock a stored vault with the user's password.
         */
        @Throws(net.ixleria.core.CoreException::class)
        fun `unlock`(vaultJson: kotlin.String, password: kotlin.String, account: kotlin.String): Session {
            val status = UniffiRustCallStatus()
            // Unlike the methods, this constructor runs without callWithPointer and returns a
            // brand-new handle.
            val pointer = UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_constructor_session_unlock(
                FfiConverterString.lower(vaultJson),
                FfiConverterString.lower(password),
                FfiConverterString.lower(account),
                status,
            )
            // The status is checked before lifting, so a failed unlock throws instead of wrapping
            // an unusable handle in a Session.
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            return FfiConverterTypeSession.lift(pointer)
        }

    }

    // Frees the Rust object once the cleaner runs; a null pointer means there is nothing to free.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A non-null handle is passed to the native free function and its status is checked. A
            // null handle from the NoPointer constructor skips the call.
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_vibe_android_core_fn_free_session(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

}
