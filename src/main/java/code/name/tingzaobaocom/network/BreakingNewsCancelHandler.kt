/*
 * Cancels the wrapped OkHttp call on each invocation, ignoring the cause passed in.
 */
package code.name.tingzaobaocom.network

import okhttp3.Call

// 协程被取消时同时取消对应的调用
internal class BreakingNewsCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
