/*
 * Builds one lookup table per resource kind, keyed by the resource's short name, and exposes each
 * table through a read-only extension property on Res. Each table is built by a lazy delegate on
 * first access and reused afterwards. The drawable table is the only one filled, by calling the
 * collector in the drawable file. The string, string-array, plural and font tables stay empty.
 */
package app.elteria.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val drawableResourcesMap: MutableMap<String, DrawableResource> by lazy {
  val map = mutableMapOf<String, DrawableResource>()
  // Adds the entries for this group of drawables, for example the key "app_icon" mapped to
  // Res.drawable.app_icon.
  _collectCommonMainDrawable0Resources(map)
  map
}

@OptIn(InternalResourceApi::class)
private val stringResourcesMap: MutableMap<String, StringResource> by lazy {
  val map = mutableMapOf<String, StringResource>()
  map
}

@OptIn(InternalResourceApi::class)
private val stringArrayResourcesMap: MutableMap<String, StringArrayResource> by lazy {
  val map = mutableMapOf<String, StringArrayResource>()
  map
}

@OptIn(InternalResourceApi::class)
private val pluralStringResourcesMap: MutableMap<String, PluralStringResource> by lazy {
  val map = mutableMapOf<String, PluralStringResource>()
  map
}

@OptIn(InternalResourceApi::class)
private val fontResourcesMap: MutableMap<String, FontResource> by lazy {
  val map = mutableMapOf<String, FontResource>()
  map
}

/**
 * The Map type hides the mutable backing table, and every read returns that same instance.
 */
@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource>
  get() = drawableResourcesMap

@OptIn(InternalResourceApi::class)
internal val Res.allStringResources: Map<String, StringResource>
  get() = stringResourcesMap

@OptIn(InternalResourceApi::class)
internal val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = stringArrayResourcesMap

@OptIn(InternalResourceApi::class)
internal val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = pluralStringResourcesMap

@OptIn(InternalResourceApi::class)
internal val Res.allFontResources: Map<String, FontResource>
  get() = fontResourcesMap
