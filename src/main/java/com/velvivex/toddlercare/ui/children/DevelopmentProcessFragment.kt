/*
 * Subclasses the library's development-process screen to add navigation to the baby profile:
 * newInstance stores the id under "babyid", and jump2BabyProfile returns to an existing
 * BabyProfileFragment or pushes a new one for mBabyid.
 */
package com.velvivex.toddlercare.ui.children

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.velvivex.toddlercare.home.BabyProfileFragment

class DevelopmentProcessFragment : com.velvivex.itofoolibrary.children.DevelopmentProcessFragment() {
    companion object {
        @JvmStatic
        fun newInstance(babyid: Int) : DevelopmentProcessFragment {
            val args = Bundle()

            args.putInt("babyid", babyid)

            val fragment =
                DevelopmentProcessFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun jump2BabyProfile() {
        val fragmentManager = this.requireFragmentManager()
        val babyProfileFragment: Fragment? =
            fragmentManager.findFragmentByTag(
                BabyProfileFragment::class.java.getName()
            )

        if (babyProfileFragment != null) {
            // Flag 0 pops only the entries above the named one, so the profile ends up on top;
            // this relies on the back stack entry being named with the same class-name string used
            // as its tag.
            fragmentManager.popBackStackImmediate(
                babyProfileFragment.javaClass.getName(),
                0
            )
        } else {
            pushZFragment(BabyProfileFragment.newInstance(mBabyid))
        }
    }
}
