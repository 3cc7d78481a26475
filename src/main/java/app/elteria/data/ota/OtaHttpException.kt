package app.elteria.data.ota

/**
 * OTA 拉取相关的统一异常。
 *
 * 消息应当说人话，因为它可能原样进失败结果展示给用户。
 */
class OtaHttpException(message: String) : Exception(message)
