package com.zallalio.chmreader.viewmodel

/**
 * Prices are blank until real product data replaces these; ids must match selectedPlanId's
 * default.
 */
internal val placeholderPlans = listOf(
    PlanUi(
        id = "monthly",
        title = "会员月卡",
        duration = "30天",
        price = "",
        note = null,
        badge = null,
        isProduct = true
    ),
    PlanUi(
        id = "yearly",
        title = "会员年卡",
        duration = "365天",
        price = "",
        note = null,
        badge = "推荐",
        isProduct = true
    ),
    PlanUi(
        id = "lifetime",
        title = "终身会员",
        duration = "一次购买，永久使用",
        price = "",
        note = null,
        badge = null,
        isProduct = true
    )
)
