/*
 * Holds the fixed Chinese-language settings texts as composable lambdas that are created once with
 * the object and reused in every composition. Each value wraps a single Text call through
 * composableLambdaInstance. Its integer argument is the group key, and its false flag leaves the
 * lambda untracked, which fits because no body captures state. Values typed RowScope.() -> Unit
 * fit Material3 button content slots, while the plain () -> Unit ones fit title and text slots.
 */
@file:Suppress(
    "ktlint",
    "ktlint:standard:function-naming",
    "ktlint:standard:property-naming",
    "ktlint:standard:no-empty-file",
)

package com.zallalio.chmreader.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsSettingsScreenKt {
  /**
   * The cast gives the returned ComposableLambda the declared slot type, and the RowScope
   * parameter goes unused.
   */
  internal val copyEmailButtonLabel: @Composable (RowScope.() -> Unit) =
    composableLambdaInstance(
      1929666256,
      false
    ) @Composable { it: RowScope ->
      Text(
        text = "复制邮箱"
      )
    } as @Composable (RowScope.() -> Unit)

  internal val closeButtonLabel: @Composable (RowScope.() -> Unit) =
    composableLambdaInstance(
      -607673902,
      false
    ) @Composable { it: RowScope ->
      Text(
        text = "关闭"
      )
    } as @Composable (RowScope.() -> Unit)

  /**
   * Built the same way as the button labels but without a receiver, so it can fill a slot that
   * takes no scope.
   */
  internal val contactTitle: @Composable (() -> Unit) =
    composableLambdaInstance(
      -763759145,
      false
    ) @Composable {
      Text(
        text = "联系我们"
      )
    } as @Composable (() -> Unit)

  internal val contactText: @Composable (() -> Unit) =
    composableLambdaInstance(
      -2032429224,
      false
    ) @Composable {
      Text(
        text = "如有任何问题或建议，请发送邮件至邮箱support@mail.example。"
      )
    } as @Composable (() -> Unit)

  internal val confirmButtonLabel: @Composable (RowScope.() -> Unit) =
    composableLambdaInstance(
      1905719481,
      false
    ) @Composable { it: RowScope ->
      Text(
        text = "确定"
      )
    } as @Composable (RowScope.() -> Unit)

  internal val aboutTitle: @Composable (() -> Unit) =
    composableLambdaInstance(
      -905778688,
      false
    ) @Composable {
      Text(
        text = "关于CHM Reader"
      )
    } as @Composable (() -> Unit)

  internal val aboutText: @Composable (() -> Unit) =
    composableLambdaInstance(
      -327012543,
      false
    ) @Composable {
      // trimMargin strips each line up to its '|' and drops the blank first and last lines, so the
      // text renders as four lines: the description, an empty line, the version and the build.
      Text(
        text = """
            |CHM Reader 是一款专业的CHM文件阅读器，支持多种编码格式，提供流畅的阅读体验。
            |
            |版本: 1.0
            |构建: 1
            """.trimMargin()
      )
    } as @Composable (() -> Unit)

  internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) =
    composableLambdaInstance(
      -1537350054,
      false
    ) @Composable { it: RowScope ->
      Text(
        text = "取消"
      )
    } as @Composable (RowScope.() -> Unit)

  internal val clearCacheTitle: @Composable (() -> Unit) =
    composableLambdaInstance(
      -1211413217,
      false
    ) @Composable {
      Text(
        text = "清除缓存"
      )
    } as @Composable (() -> Unit)
}
