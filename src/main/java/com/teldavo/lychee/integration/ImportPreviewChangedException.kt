/*
 * Signals that a draft changed after its preview was shown.
 */
package com.teldavo.lychee.integration

class ImportPreviewChangedException : IllegalStateException("预览后草稿已改变，请重新查看填充结果")
