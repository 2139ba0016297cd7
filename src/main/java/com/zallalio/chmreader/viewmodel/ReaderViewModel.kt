package com.zallalio.chmreader.viewmodel

/** 免费用户的页数上限 */
private const val FREE_USER_PAGE_LIMIT = 5
