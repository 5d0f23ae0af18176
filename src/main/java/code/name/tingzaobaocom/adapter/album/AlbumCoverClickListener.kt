/*
 * Turns a tap on an album cover into a dialog: an article gets its content through a new news
 * service, and any other item gets lyrics, each started in the fragment's lifecycle scope on the
 * IO dispatcher.
 */
package code.name.tingzaobaocom.adapter.album

import android.view.View
import androidx.lifecycle.lifecycleScope
import code.name.tingzaobaocom.activities.MainActivity
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.network.OnlineNewsService
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 封面点击事件处理器
 * 处理用户点击封面后的操作
 */
class AlbumCoverClickListener(
    private val fragment: AlbumCoverPagerAdapter.AlbumCoverFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Throws if the fragment is detached or is hosted by another activity type.
        val activity = fragment.activity as MainActivity
        // Clicks act only while the bottom sheet is expanded; in any other state they are ignored.
        if (activity.bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            // 文章展示文章内容，其他显示歌词对话框
            val item = fragment.song
            if (item is OnlineArticle) {
                val repo = OnlineNewsService()
                // Tying the coroutine to the fragment's lifecycle cancels the dialog work once
                // that lifecycle is destroyed.
                fragment.lifecycleScope.launch(Dispatchers.IO) {
                    fragment.showArticleContentDialog(repo, item)
                }
            } else {
                fragment.lifecycleScope.launch(Dispatchers.IO) {
                    fragment.showLyricsDialog()
                }
            }
        }
    }
}
