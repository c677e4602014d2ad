/*
 * Covers the main screen: tab switching, the messages tab, the first estate's neighbourhood circle
 * with its comments, publishing with pictures, my posts, and door records. circle() logs in, opens
 * the first estate row and waits until the GroupActivity list has loaded; compose and publish
 * build on it. Assertions read the rendered rows through AppTest.rows, and the data comes from the
 * stub server, whose estates, topics and uploaded files the tests compare against.
 */
package com.brivaria.client

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brivaria.client.activity.ArticleActivity
import com.brivaria.client.activity.GroupActivity
import com.brivaria.client.activity.GroupMYActivity
import com.brivaria.client.activity.LockRecordActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.fragment.MessageFragment
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.service.DoorService
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.ui.AlbumActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/** The main screen's tabs, the messages tab, the neighbourhood circle, publishing, my posts, door records. */
class CommunityTest : AppTest() {
    /**
     * Reified shorthand for AppTest.next, so the expected activity type is given once as a type
     * argument.
     */
    private inline fun <reified T : Activity> next(from: Activity): T = next(from, T::class.java)

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The messages tab's rows once the estates have arrived. */
    private fun messageRows(main: MainActivity): List<View> {
        val messages = main.mFragments[0] as MessageFragment
        // list stays null until the estates arrive; reading the rows earlier would see an empty
        // list.
        waitFor { messages.list != null }
        return rows(messages.view!!.findViewById(R.id.rvList))
    }

    /** The circle of the first estate (翠园小区, forum category 11), opened from its row in the messages tab. */
    private fun circle(): GroupActivity {
        val main = logIn()
        messageRows(main)[0].performClick()
        return next<GroupActivity>(main).also { g -> waitFor { g.list != null } }
    }

    /** Opens ArticleActivity with + from the circle. */
    private fun compose(g: GroupActivity): ArticleActivity {
        g.findViewById<View>(R.id.floatingActionButton).performClick()
        return next(g)
    }

    private fun publish(a: ArticleActivity, title: String) {
        a.findViewById<EditText>(R.id.etContent).setText(title)
        // On ArticleActivity this menu id submits the post; a successful submit finishes the
        // screen.
        shadowOf(a).clickMenuItem(R.id.itemShenQin)
        waitFor { a.isFinishing }
    }

    /** The three tabs; selecting one shows exactly its fragment. */
    @Test
    fun eachTabShowsOnlyItsFragment() {
        val main = logIn()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("消息", "钥匙", "我的"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        for (i in listOf(0, 2, 1, 0)) {
            (tabs.getChildAt(0) as ViewGroup).getChildAt(i).performClick()
            // waitFor { true } runs one looper step so that the fragment transaction commits
            // before hidden states are read.
            waitFor { true }
            // Only the selected index is shown: for i = 2 the expected hidden states are true,
            // true, false.
            assertEquals((0..2).map { it != i }, main.mFragments.map { it.isHidden })
        }
    }

    /** The messages tab lists the bound estates, then 开门记录 and the notice row. */
    @Test
    fun messagesListBoundEstatesThenRecordsAndNotice() {
        val main = logIn()
        // After the three bound estates come two fixed rows: door records and the notice string
        // resource.
        assertEquals(listOf("翠园小区", "锦绣花园", "海景苑", "开门记录", main.getString(R.string.宝城通公告)),
                messageRows(main).map { text(it, R.id.tvItemText) })
    }

    /** Topics with their replies; a comment is sent and then shows; 取消 only closes the box; menu and + start their screens. */
    @Test
    fun circleShowsTopicsTakesACommentAndOpensMyPostsAndPublish() {
        val g = circle()
        val list = g.findViewById<View>(R.id.rvList)
        // Both lambdas re-read the rows on each call, because the list is rebound after new data
        // arrives.
        val welcome = { rows(list).first { text(it, R.id.tvDescription) == "欢迎来到翠园邻里圈" } }
        val replies = { rows(welcome().findViewById(R.id.rvItem)).map { text(it, R.id.tvItemText) } }
        // Replies show as a name, a colon and the reply text, so only the suffix is matched.
        assertTrue(replies().any { it.endsWith(":大家好") })
        val box = g.findViewById<View>(R.id.llComments)
        val send = g.findViewById<TextView>(R.id.tvSend)
        welcome().findViewById<View>(R.id.tvComments).performClick()
        assertEquals(View.VISIBLE, box.visibility)
        // With the box still empty the send button reads 取消 and only closes the box; typing
        // changes it to 发送.
        assertEquals("取消", send.text.toString())
        send.performClick()
        assertEquals(View.GONE, box.visibility)
        welcome().findViewById<View>(R.id.tvComments).performClick()
        g.findViewById<EditText>(R.id.etContent).setText("周末一起打球")
        assertEquals("发送", send.text.toString())
        send.performClick()
        // Waits both for the box to close and for the new reply to appear among the topic's
        // replies.
        waitFor { box.visibility == View.GONE && replies().any { it.endsWith(":周末一起打球") } }

        shadowOf(g).clickMenuItem(R.id.itemShenQin)
        // My posts and the compose screen both receive the circle's estate id, 11.
        assertEquals(11, next<GroupMYActivity>(g).estateId)
        assertEquals(11, compose(g).cid)
    }

    /** Pictures picked in the album are uploaded (nine at most), an empty content is refused, the topic shows them. */
    @Test
    fun publishUploadsNinePicturesAndTheCircleShowsThem() {
        val g = circle()
        val a = compose(g)
        val grid = a.findViewById<View>(R.id.rvImage)
        rows(grid)[0].findViewById<View>(R.id.ivPic).performClick()
        val album = shadowOf(a).nextStartedActivity
        assertEquals(AlbumActivity::class.java.name, album.component!!.className)
        // The picture grid asks the album for at most nine pictures through this int extra.
        assertEquals(9, album.getIntExtra("KEY_INPUT_LIMIT_COUNT", 0))
        val png = File.createTempFile("picked", ".png")
        // Nine copies of one PNG are picked, and later one is read back byte for byte from its
        // uploaded URL.
        File("stubs/snapshot.png").copyTo(png, true)
        AlbumActivity.sResult.onAction(1, ArrayList((1..9).map { AlbumFile().apply { path = png.path } }))
        // Waits until nine URLs are recorded and the upload dialog has closed.
        waitFor { a.urls.size == 9 && !ShadowDialog.getLatestDialog().isShowing }
        val tiles = rows(grid)
        assertEquals(9, tiles.size)
        // With nine pictures the ninth tile shows a picture, not the add tile, so clicking it
        // starts nothing.
        tiles[8].findViewById<View>(R.id.ivPic).performClick()
        assertNull(shadowOf(a).nextStartedActivity)

        shadowOf(a).clickMenuItem(R.id.itemShenQin)
        // Content under ten characters is refused by toast and the screen stays open.
        assertEquals("请至少输入10个字符", lastToast())
        assertFalse(a.isFinishing)
        publish(a, "小区花园的新照片")
        g.onRefresh()
        waitFor { g.list!!.any { it.title == "小区花园的新照片" } }
        val row = rows(g.findViewById(R.id.rvList)).first { text(it, R.id.tvDescription) == "小区花园的新照片" }
        // The new topic's image adapter holds the same nine URLs in the same order.
        assertEquals(a.urls, (row.findViewById<RecyclerView>(R.id.rvImage).adapter as GroupActivity.ImageAdapter).urls.toList())
        // The ninth URL serves back exactly the bytes that were picked.
        assertArrayEquals(png.readBytes(), URL(a.urls[8]).readBytes())
    }

    /** My posts lists the caller's own topics and no one else's. */
    @Test
    fun myPostsShowOnlyOwnTopics() {
        val g = circle()
        publish(compose(g), "我的第一条发布")
        shadowOf(g).clickMenuItem(R.id.itemShenQin)
        val my = next<GroupMYActivity>(g)
        waitFor { my.list != null }
        val mine = rows(my.findViewById(R.id.rvList))
        val me = text(mine.first { text(it, R.id.tvDescription) == "我的第一条发布" }, R.id.tvTitle)
        // Every row in my posts carries the same poster title as the post just published.
        assertTrue(mine.all { text(it, R.id.tvTitle) == me })
        assertTrue(g.list!!.any { it.title == "欢迎来到翠园邻里圈" })
        assertFalse(mine.any { text(it, R.id.tvDescription) == "欢迎来到翠园邻里圈" })
        // My posts has no + button, unlike the circle.
        assertEquals(View.GONE, my.findViewById<View>(R.id.floatingActionButton).visibility)
    }

    /** After a remote open, 开门记录 shows the entry with its picture. */
    @Test
    fun doorRecordsShowARemoteOpenWithItsPicture() {
        val main = logIn()
        // Opens a door directly through the service, outside the UI; code 0 marks success.
        assertEquals(0, RetrofitHelper.service(DoorService::class.java).open("101", "D1001A", "", 1).execute().body()!!.code)
        // Row 3 is 开门记录, the first row after the three estates.
        messageRows(main)[3].performClick()
        val records = next<LockRecordActivity>(main)
        waitFor { records.doorLog != null }
        val top = rows(records.findViewById(R.id.rvList))[0]
        assertEquals("远程开门", text(top, R.id.tvTitle))
        assertTrue(text(top, R.id.tvDescription).endsWith("开启了翠园小区一街1栋大门门禁"))
        val pics = top.findViewById<RecyclerView>(R.id.rvItem).adapter as LockRecordActivity.ItemAdapter
        assertEquals(1, rows(top.findViewById(R.id.rvItem)).size)
        // The snapshot URL is built from the adapter's host and the record uuid with picture index
        // 0, and must serve the stub snapshot's bytes.
        assertArrayEquals(File("stubs/snapshot.png").readBytes(), URL("${pics.host}/${pics.uuid}_0.jpg").readBytes())
    }
}
