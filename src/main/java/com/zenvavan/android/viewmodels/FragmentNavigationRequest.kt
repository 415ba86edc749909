/*
 * Bundles a fragment to show with optional back-stack and tag settings.
 */
package com.zenvavan.android.viewmodels

import androidx.fragment.app.Fragment

data class FragmentNavigationRequest(
    val fragment: Fragment,
    val backStack: Boolean = false,
    val tag: String? = null
)
