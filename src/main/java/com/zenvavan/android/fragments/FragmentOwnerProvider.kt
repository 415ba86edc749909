/*
 * Wraps one fragment as a no-argument function that returns it.
 */
package com.zenvavan.android.fragments

import androidx.fragment.app.Fragment

class FragmentOwnerProvider(internal val fragment: Fragment) : Function0<Fragment> {

    override fun invoke(): Fragment {
        return fragment
    }
}
