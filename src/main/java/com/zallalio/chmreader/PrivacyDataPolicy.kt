package com.zallalio.chmreader

/** What the app stores and sends, and why: the sections of the first launch's consent dialog. */
object PrivacyDataPolicy {

    /**
     * One section of the consent dialog: a heading and its paragraph, both plain text.
     */
    data class Section(val title: String, val body: String)

    /**
     * Listed in dialog order. Any change to what the app stores or sends should be reflected in
     * these texts.
     */
    val contentSections: List<Section> = listOf(
        Section(
            "文档保存在本机",
            "您导入的 CHM 与 TXT 文档复制到应用自己的存储目录，只保存在本机，不会上传。删除文档时一并删除其副本。"
        ),
        Section(
            "阅读记录与设置",
            "收藏、最近阅读时间、字号、深色模式、屏幕常亮、排列方式与封面等设置保存在本机，用于恢复您的阅读环境。"
        ),
        Section(
            "账号信息",
            "登录或注册时，您的邮箱与密码发送至我们的服务器完成验证；登录凭证与邮箱保存在本机，退出登录或注销账号时清除。"
        ),
        Section(
            "会员状态",
            "购买会员时，订单经服务器创建并通过支付宝完成支付；会员状态从服务器查询，并在本机缓存以便离线使用。"
        ),
        Section(
            "网络请求",
            "仅在登录、注册、验证码、会员查询、购买与恢复购买时访问网络，不收集设备标识、位置或通讯录等信息。"
        )
    )
}
