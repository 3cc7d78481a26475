/*
 * Parses the bundled version text and returns its data version, or null.
 */
package app.elteria

import app.elteria.domain.DataVersionSummary

internal class BundledDataVersionLoader {
    suspend operator fun invoke(): String? =
        DataVersionSummary.parse(readBundledVersionText())?.dataVersion
}
