/*
 * Drives androidx BiometricPrompt for three flows: a plain screen-lock confirmation, and unlocking
 * or storing the app password through a cipher prepared by BiometricSecret. Each flow first checks
 * or builds what it needs, and reports a setup problem through onError without showing a prompt.
 * Otherwise it shows the prompt, and callbacks run on the main executor. The crypto flows attach
 * the cipher to the prompt and use only the cipher handed back on success to read or save the
 * secret. An exception at that stage clears the stored secret.
 */
package net.ixleria.app.ui

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher
import net.ixleria.app.wallet.BiometricSecret

/** Whether a screen-lock or strong-biometric gate can be offered at all on this device. */
@Suppress("DEPRECATION")
fun deviceCanConfirm(activity: FragmentActivity): Boolean {
    // Combines both authenticator classes, so a device with only a screen lock, or only a strong
    // biometric, still returns true.
    val authenticators = BIOMETRIC_STRONG or DEVICE_CREDENTIAL
    return BiometricManager.from(activity).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS
}

/** Confirm with the device screen lock. No CryptoObject, so any screen-lock method is accepted. */
@Suppress("DEPRECATION")
fun confirmWithDevice(
    activity: FragmentActivity,
    title: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
) {
    val authenticators = BIOMETRIC_STRONG or DEVICE_CREDENTIAL
    // Checked first so the caller gets a readable setup message instead of a prompt error.
    if (!deviceCanConfirm(activity)) {
        onError("Set a PIN, pattern, password, or fingerprint on this device before signing.")
        return
    }
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }

            // Any error, including the user cancelling, goes to onError, because this flow has no
            // separate cancel path.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onError(errString.toString())
            }
        },
    )
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle("Devnet only. Nothing here can move mainnet funds.")
        .setAllowedAuthenticators(authenticators)
        .build()
    prompt.authenticate(info)
}

/** Unlock the biometric-keyed secret and return the decrypted app password. */
@Suppress("DEPRECATION")
fun promptBiometricDecrypt(
    activity: FragmentActivity,
    secret: BiometricSecret,
    onPassword: (String) -> Unit,
    onError: (String) -> Unit,
    onCancel: () -> Unit = {},
    onFailed: () -> Unit = {},
) {
    // If the cipher cannot be prepared, the stored secret is cleared and the caller is told to use
    // the password, without any prompt being shown.
    val cipher = try {
        secret.decryptCipher()
    } catch (_: Exception) {
        secret.clear()
        onError("Fingerprint unlock is no longer available. Use your password.")
        return
    }
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The cipher returned with the result is the one passed to secret.read. If it is
                // missing, the flow ends with an error and nothing is cleared.
                val unlocked = result.cryptoObject?.cipher
                if (unlocked == null) {
                    onError("Fingerprint unlock failed.")
                    return
                }
                try {
                    onPassword(secret.read(unlocked))
                } catch (_: Exception) {
                    secret.clear()
                    onError("Fingerprint unlock failed. Use your password.")
                }
            }

            // A rejected fingerprint does not close the prompt; onFailed only lets the caller
            // react while the user retries.
            override fun onAuthenticationFailed() {
                onFailed()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // The negative button and cancellations go to onCancel rather than being shown as
                // errors. Lockout and all other codes go to onError.
                when (errorCode) {
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_CANCELED,
                    -> onCancel()
                    else -> onError(errString.toString())
                }
            }
        },
    )
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Unlock Vibe")
        .setSubtitle("Password is still available.")
        .setNegativeButtonText("Use password")
        .setAllowedAuthenticators(BIOMETRIC_STRONG)
        .build()
    // Allows strong biometrics only, and therefore needs the negative button text because device
    // credentials are not allowed.
    prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
}

/** Require biometric auth to wrap the app password with the secret's key. */
@Suppress("DEPRECATION")
fun promptBiometricEncrypt(
    activity: FragmentActivity,
    secret: BiometricSecret,
    password: String,
    onDone: () -> Unit,
    onError: (String) -> Unit,
) {
    // Unlike the decrypt flow, a failure here reports the error and leaves the stored secret
    // untouched.
    val cipher = try {
        secret.encryptCipher()
    } catch (e: Exception) {
        onError(e.message ?: "This device could not create a fingerprint key.")
        return
    }
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                val unlocked = result.cryptoObject?.cipher
                if (unlocked == null) {
                    onError("Fingerprint setup failed.")
                    return
                }
                try {
                    // onDone runs only after save returns. Any exception clears the secret and
                    // reports its message.
                    secret.save(unlocked, password)
                    onDone()
                } catch (e: Exception) {
                    secret.clear()
                    onError(e.message ?: "Fingerprint setup failed.")
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onError(errString.toString())
            }
        },
    )
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Enable fingerprint unlock")
        .setSubtitle("The vault password remains the fallback.")
        .setNegativeButtonText("Not now")
        .setAllowedAuthenticators(BIOMETRIC_STRONG)
        .build()
    prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
}
