/*
 * Declares the app_icon drawable and adds it to the map passed in, so that the drawable lookup
 * table built elsewhere can find it by name.
 */
package app.elteria.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/app.elteria.generated.resources/"

@OptIn(InternalResourceApi::class)
internal val Res.drawable.app_icon: DrawableResource by lazy {
      DrawableResource("drawable:app_icon", setOf(
        ResourceItem(setOf(), "${MD}drawable/app_icon.png", -1, -1),
      ))
    }
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key is the bare name, without the "drawable:" prefix used in the resource id.
  map.put("app_icon", Res.drawable.app_icon)
}
