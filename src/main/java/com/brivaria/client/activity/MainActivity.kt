/*
 * Hosts three fragments in one container behind a three-tab bar, switching by showing the selected
 * fragment and hiding the others rather than replacing them. mFragments keeps the fragments in tab
 * order, so a tab's position is its index in the list and its fragment tag is that index as a
 * string. The selection listener reads that list, which initView fills only after registering the
 * listener.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import com.brivaria.client.R
import com.brivaria.client.fragment.MessageFragment
import com.brivaria.client.fragment.MineFragment
import com.brivaria.client.fragment.PortkeysFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()

    }


    // Holds MessageFragment, PortkeysFragment and MineFragment at indices 0, 1 and 2, matching the
    // order in which the tabs are added.
    val mFragments = ArrayList<Fragment>()

    private fun initView() {


        tabs.newTab().let {
            it.setCustomView(R.layout.tab)
            it.setIcon(R.drawable.tab_0)
            it.text = "消息"
            tabs.addTab(it)
        }


        tabs.newTab().let {
            it.setCustomView(R.layout.tab)
            it.setIcon(R.drawable.tab_1)
            it.text = "钥匙"
            tabs.addTab(it)
        }


        tabs.newTab().let {
            it.setCustomView(R.layout.tab)
            it.setIcon(R.drawable.tab_2)
            it.text = "我的"
            tabs.addTab(it)
        }


        tabs.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {

                val currentIndex = tab!!.position
                // Ignores a selection that arrives before the list holds that index; for example,
                // position 2 with an empty list does nothing.
                if (mFragments.size > currentIndex) {
                    val transaction = supportFragmentManager.beginTransaction()

                    // Every fragment is touched on each switch: selecting tab 1 shows index 1 and
                    // hides 0 and 2 in one transaction.
                    for (i in 0..mFragments.size - 1) {
                        if (i == currentIndex) {
                            transaction.show(mFragments[currentIndex])
                        } else {
                            transaction.hide(mFragments[i])
                        }
                    }
                    // Unlike commit, this does not throw when state has already been saved, but
                    // the change can be lost if the activity is later restored.
                    transaction.commitAllowingStateLoss()

                }


            }

        })


        // After a recreation the fragment manager has restored the three; they are found by tag and reused.
        val restored = supportFragmentManager.findFragmentByTag("0") != null
        mFragments.add(supportFragmentManager.findFragmentByTag("0") ?: MessageFragment.newInstance())
        mFragments.add(supportFragmentManager.findFragmentByTag("1") ?: PortkeysFragment.newInstance())
        mFragments.add(supportFragmentManager.findFragmentByTag("2") ?: MineFragment.newInstance())

        // Selecting tab 0 may or may not fire the listener; the transaction below sets the same
        // visible state either way.
        tabs.getTabAt(0)?.select()
        val transaction = supportFragmentManager.beginTransaction()
        // Fragments are added only on a fresh start; restored ones are already attached, and
        // adding a fragment that is already added throws.
        if (!restored) transaction
                .add(R.id.flFragment, mFragments[0], "0")
                .add(R.id.flFragment, mFragments[1], "1")
                .add(R.id.flFragment, mFragments[2], "2")
        transaction
                .show(mFragments[0])
                .hide(mFragments[1])
                .hide(mFragments[2])
                .commitAllowingStateLoss()


    }


}
