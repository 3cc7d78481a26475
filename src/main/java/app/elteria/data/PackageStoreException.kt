/*
 * Exception carrying a message plus an optional underlying cause, which defaults to null.
 */
package app.elteria.data

class PackageStoreException(message: String, cause: Throwable? = null) : Exception(message, cause)
