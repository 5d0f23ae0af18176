/*
 * Refreshes the domain configuration only when the stored fetch time is over twelve hours old,
 * running the blocking fetch on the IO dispatcher.
 */
package code.name.tingzaobaocom.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 初始化域名配置，带缓存机制
 */
internal suspend fun DomainManager.initializeDomains() {
    // 检查缓存是否过期 (12小时)
    val lastUpdate = prefs.getLong("cache_time", 0)
    // A missing cache_time reads as 0, so the first run always fetches; 12 * 60 * 60 * 1000 is
    // 43,200,000 ms.
    val isCacheExpired = (System.currentTimeMillis() - lastUpdate) > 12 * 60 * 60 * 1000

    if (isCacheExpired) {
        Log.d("DomainManager", "缓存已过期，开始获取新的域名配置")
        withContext(Dispatchers.IO) {
            fetchDomainConfig()
        }
    } else {
        Log.d("DomainManager", "使用缓存的域名配置")
    }
}
