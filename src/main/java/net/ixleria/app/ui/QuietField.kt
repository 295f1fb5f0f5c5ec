package net.ixleria.app.ui

import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.PlatformImeOptions
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Drop-in replacement for BasicTextField for secret input.
 *
 * Mechanism: [PlatformTextInputInterceptor]. When the IME start request runs,
 * we wrap the [PlatformTextInputMethodRequest] so that, after the Compose text
 * input session builds the [EditorInfo], we OR the standard Android
 * `IME_FLAG_NO_PERSONALIZED_LEARNING` (0x1000000) into `imeOptions` and set a
 * password-class `inputType` without suggestions.
 *
 * This reduces exposure to keyboard learning only; it does not guarantee that
 * a keyboard records nothing.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun QuietText(
    value: String,
    onValue: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle,
    hidden: Boolean = false,
    ime: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
    placeholder: String = "",
    placeholderColor: Color = textStyle.color.copy(alpha = 0.72f),
    cursor: Color = textStyle.color,
) {
    // Remembered so recomposition keeps the same interceptor instance instead of handing
    // InterceptPlatformTextInput a new one each pass.
    val interceptor = remember {
        object : PlatformTextInputInterceptor {
            /**
             * Returns Nothing because startInputMethod does not return normally; the session lasts
             * until its coroutine is cancelled.
             */
            override suspend fun interceptStartInputMethod(
                request: PlatformTextInputMethodRequest,
                nextHandler: PlatformTextInputSession,
            ): Nothing {
                // The override of outAttrs happens after request.createInputConnection, because
                // that call fills outAttrs itself and would overwrite changes made earlier. The
                // original connection is returned unchanged, so only the EditorInfo differs.
                nextHandler.startInputMethod(
                    PlatformTextInputMethodRequest { outAttrs ->
                        val inputConnection = request.createInputConnection(outAttrs)
                        // Tells the keyboard not to learn from this field.
                        // Preserves whatever imeOptions the field already has.
                        outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                        // Password-class content type with suggestions turned off.
                        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_VARIATION_PASSWORD or
                            InputType.TYPE_TEXT_VARIATION_URI or
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        inputConnection
                    }
                )
            }
        }
    }
    // Only text input started from inside this scope goes through the interceptor.
    InterceptPlatformTextInput(interceptor) {
        // Both the Done and Next keyboard actions call onDone, so the same callback runs whichever
        // ImeAction is passed as ime.
        BasicTextField(
            value = value,
            onValueChange = onValue,
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
                imeAction = ime,
                // No-learning tag passed to the IME as private options.
                platformImeOptions = PlatformImeOptions("com.vibe.no_learning=1"),
            ),
            keyboardActions = KeyboardActions(
                onDone = { onDone() },
                onNext = { onDone() },
            ),
            visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
            singleLine = true,
            cursorBrush = SolidColor(cursor),
            modifier = modifier,
            decorationBox = { innerTextField ->
                Box {
                    // Placeholder shown while the field is empty.
                    if (value.isEmpty()) {
                        // Drawn before innerTextField in the Box, so the cursor and field sit on
                        // top of the placeholder.
                        BasicText(placeholder, style = textStyle.copy(color = placeholderColor))
                    }
                    innerTextField()
                }
            },
        )
    }
}
