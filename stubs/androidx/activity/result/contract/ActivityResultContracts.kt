/*
 * Stand-in for androidx.activity.result.contract (androidx.activity is not served to these
 * machines). Only the permission request that the app makes: launching asks for the permissions
 * through Activity.requestPermissions, and the grant results become the contract's output.
 */
package androidx.activity.result.contract

import android.content.pm.PackageManager

abstract class ActivityResultContract<I, O> {
    internal abstract fun permissionsFor(input: I): Array<String>
    internal abstract fun parseResult(grantResults: IntArray): O
}

object ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun permissionsFor(input: String) = arrayOf(input)
        override fun parseResult(grantResults: IntArray) =
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
    }
}
