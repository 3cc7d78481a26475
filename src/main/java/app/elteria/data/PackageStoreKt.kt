/*
 * Names the store entry whose presence makes PackageLoader.load reinstall the bundled package.
 */
@file:JvmName("PackageStoreKt")

package app.elteria.data

const val INSTALL_MARKER = "install.in-progress"
