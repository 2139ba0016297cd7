/*
 * Shows a full-screen, read-only membership service agreement. The screen has a top bar with a
 * back control and a centered title, a divider, and a scrolling body built from the fixed
 * `agreementSections` list. `MembershipAgreementScreen` walks that list in order, drawing each
 * section title as a bold headline followed by its paragraphs through `AgreementParagraph`, so
 * editing the list changes the text without touching layout code. The system back gesture and the
 * arrow both call the same `onBack`, and the screen keeps no state apart from its scroll position.
 */
package com.zallalio.chmreader.ui.screens.subscription

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

/**
 * 会员服务协议正文。
 */
private val agreementSections = listOf(
    AgreementSection(
        title = "一、协议说明",
        paragraphs = listOf(
            "1. 本协议是用户与CHM文件阅读器运营方之间就会员服务相关事项订立的协议。购买会员服务前，请您审慎阅读并充分理解全部条款。",
            "2. 您勾选同意并完成支付，即视为已阅读、理解并接受本协议，本协议随即对双方产生法律效力。"
        )
    ),
    AgreementSection(
        title = "二、会员服务内容",
        paragraphs = listOf(
            "1. 会员服务是用户通过一次性付费方式购买的高级功能与权益，具体套餐名称、价格和有效期以订阅页面及支付订单展示为准。",
            "2. 会员权益包括但不限于更多文档使用额度、高级搜索和全文检索、自定义阅读设置、文档目录导航以及后续新增的会员功能。",
            "3. 当前会员套餐均为一次性付费，不会自动续费；有效期届满后如需继续使用，应由用户主动再次购买。"
        )
    ),
    AgreementSection(
        title = "三、会员权益与使用规则",
        paragraphs = listOf(
            "1. 会员服务购买成功后生效，具体有效期以用户所购买套餐为准，终身会员购买成功后长期有效。",
            "2. 会员权益仅限购买账号本人使用，不得转让、出租、出借、售卖或以其他方式提供给第三方使用。",
            "3. 我们可能根据产品发展调整会员权益；涉及重大变化时，将通过应用内提示或其他合理方式告知用户。"
        )
    ),
    AgreementSection(
        title = "四、支付与退款",
        paragraphs = listOf(
            "1. 用户可通过支付宝等第三方支付平台完成购买。支付金额以订单页面实际展示为准，支付完成后不会自动续费或重复扣款。",
            "2. 数字化会员服务购买并生效后，除重复扣费、系统错误、服务无法提供或法律法规另有规定外，原则上不支持退款。",
            "3. 符合退款条件时，请通过官网或应用内提供的联系方式提交订单信息，我们将在核实后依法处理。"
        )
    ),
    AgreementSection(
        title = "五、用户行为规范",
        paragraphs = listOf(
            "1. 用户使用会员服务时应遵守中华人民共和国法律法规及本协议约定。",
            "2. 用户不得破解、篡改会员权限，不得干扰应用或服务器正常运行，也不得利用会员服务侵害他人合法权益。",
            "3. 对违反本协议的行为，我们有权采取限制或终止会员服务等措施；涉嫌违法的，将依法处理。"
        )
    ),
    AgreementSection(
        title = "六、服务变更、中断与终止",
        paragraphs = listOf(
            "1. 因系统维护、升级、网络故障、第三方服务中断或不可抗力，会员服务可能暂时中断，我们会尽力减少影响。",
            "2. 如因我们主动停止运营导致付费期限内的会员服务无法继续提供，将依照法律法规及实际情况妥善处理用户权益。"
        )
    ),
    AgreementSection(
        title = "七、知识产权",
        paragraphs = listOf(
            "应用内的软件、界面、文字、图片及其他内容的知识产权归运营方或相应权利人所有。购买会员仅获得约定范围内的使用权，不代表相关知识产权发生转让。"
        )
    ),
    AgreementSection(
        title = "八、隐私保护",
        paragraphs = listOf(
            "我们重视个人信息保护。个人信息的收集、使用、存储、共享及用户权利等事项，以应用内展示的《隐私政策》为准。"
        )
    ),
    AgreementSection(
        title = "九、法律适用与争议解决",
        paragraphs = listOf(
            "1. 本协议的订立、履行、解释及争议解决适用中华人民共和国法律。",
            "2. 因本协议产生争议时，双方应先友好协商；协商不成的，可依法向有管辖权的人民法院提起诉讼。"
        )
    ),
    AgreementSection(
        title = "十、其他",
        paragraphs = listOf(
            "1. 如本协议部分条款被认定无效或不可执行，不影响其他条款的效力。",
            "2. 我们可能根据业务和法律法规变化更新本协议，并以合理方式通知。更新后继续购买或使用会员服务，视为接受更新后的协议。",
            "3. 如对会员服务存在疑问，可通过官网 https://reader.example/ 联系我们。"
        )
    )
)

/**
 * Leaving the screen is fully up to the caller through `onBack`, and `modifier` is applied only to
 * the outermost column.
 */
@Composable
fun MembershipAgreementScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Reads the theme composition local, so a change of provided colors recomposes this screen
    // with the new palette.
    val colors = AppColors.current

    // While this screen is composed, the system back action goes to the same `onBack` as the
    // arrow, so both exits behave the same way instead of falling through to an outer back
    // handler.
    BackHandler(onBack = onBack)

    // `background` comes before `statusBarsPadding`, so the background color fills the area under
    // the status bar while the content starts below it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.cardBackground)
                .padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 40dp circle is the touch target, and `clip` comes before `clickable` so the
            // press ripple is drawn as a circle rather than a square.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                // The auto-mirrored arrow flips in right-to-left layouts, so it still points
                // toward "back".
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = colors.textPrimary
                )
            }
            // `weight(1f)` gives the title all the row width left after the two 40dp slots on
            // either side.
            Text(
                text = "会员服务协议",
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = AppTypography.headline,
                color = colors.textPrimary
            )
            // This spacer matches the 40dp back button, which keeps the title centered in the
            // whole row; for a row of width W, the title's center sits at W/2 instead of being
            // pushed 20dp to the right.
            Spacer(Modifier.size(40.dp))
        }
        HorizontalDivider(thickness = 0.5.dp, color = colors.separator)

        // `verticalScroll` comes before `padding`, so the padding belongs to the scrolled content
        // and moves with it, and the large bottom padding leaves room after the last line.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.lg)
                .padding(top = AppSpacing.lg, bottom = AppSpacing.xxxl)
        ) {
            Text(
                text = "CHM文件阅读器 会员服务协议",
                style = AppTypography.title2,
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            // The effective time is stated as payment-triggered, not as a fixed date.
            Text(
                text = "生效时间：用户勾选同意并完成支付后生效",
                style = AppTypography.caption1,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = AppSpacing.sm, bottom = AppSpacing.lg)
            )

            // The opening paragraph uses the same helper as the section paragraphs, so it looks
            // identical to them.
            AgreementParagraph(
                text = "欢迎您使用CHM文件阅读器。在购买会员服务前，请认真阅读本协议的全部内容。"
            )

            // Sections render in list order, and a section whose `paragraphs` list is empty still
            // draws its heading.
            agreementSections.forEach { section ->
                Text(
                    text = section.title,
                    style = AppTypography.headline,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = AppSpacing.md, bottom = AppSpacing.sm)
                )
                // Each paragraph is a separate `Text`, so the spacing between paragraphs comes
                // from `AgreementParagraph` and not from line breaks.
                section.paragraphs.forEach { paragraph ->
                    AgreementParagraph(text = paragraph)
                }
            }

            // `Alignment.End` places the signature lines against the end edge, which is the right
            // edge in left-to-right layouts.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = AppSpacing.lg),
                horizontalAlignment = Alignment.End
            ) {
                // The two signature lines share the subheadline style and secondary color, which
                // sets them apart from the agreement body.
                Text(
                    text = "CHM文件阅读器团队",
                    style = AppTypography.subheadline,
                    color = colors.textSecondary
                )
                Text(
                    text = "2026年7月23日",
                    style = AppTypography.subheadline,
                    color = colors.textSecondary
                )
            }
        }
    }
}

/**
 * Holds the single paragraph style for all agreement body text, so changing it here restyles every
 * paragraph at once.
 */
@Composable
private fun AgreementParagraph(text: String) {
    val colors = AppColors.current
    // Only bottom padding is applied, so each paragraph adds space below itself, and the space
    // above a paragraph comes from whatever element sits before it.
    Text(
        text = text,
        style = AppTypography.body,
        color = colors.textPrimary,
        modifier = Modifier.padding(bottom = AppSpacing.sm)
    )
}
