/*
 * Stand-in for androidx.activity.enableEdgeToEdge (androidx.activity is not served to these
 * machines): lets the content draw behind the system bars.
 */
package androidx.activity

fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
}
