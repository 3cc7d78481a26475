/*
 * Stand-in for androidx.activity.ComponentActivity (androidx.activity is not served to these
 * machines). An android.app.Activity that holds what the app's code calls on it: the composable
 * handed to setContent, the Back handlers that BackHandler registers, and permission requests
 * made through registerForActivityResult.
 */
package androidx.activity

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {

    /** The content handed to setContent; whoever shows the activity composes it. */
    var content: (@Composable () -> Unit)? = null
        internal set

    /** Back handlers in registration order; the last enabled one is the innermost. */
    internal val backCallbacks = mutableListOf<BackCallback>()

    private val resultCallbacks = mutableMapOf<Int, (IntArray) -> Unit>()

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: (O) -> Unit,
    ): ActivityResultLauncher<I> {
        val requestCode = resultCallbacks.size + 1
        resultCallbacks[requestCode] = { grantResults -> callback(contract.parseResult(grantResults)) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) = requestPermissions(contract.permissionsFor(input), requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        resultCallbacks[requestCode]?.invoke(grantResults)
            ?: super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Back goes to the innermost enabled BackHandler first")
    override fun onBackPressed() {
        val handler = backCallbacks.lastOrNull { it.enabled }
        if (handler != null) handler.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)
}
