/*
 * Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity is not served
 * to these machines): starts the request that registerForActivityResult set up.
 */
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
