/*
 * Returns the ViewModelStore of the producer's object; the cast throws when that object is not a
 * ViewModelStoreOwner.
 */
package com.zenvavan.android.fragments

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(internal val ownerProducer: Function0<Any?>) :
    Function0<ViewModelStore> {

    override fun invoke() : ViewModelStore{
        val owner = ownerProducer.invoke() as ViewModelStoreOwner
        return owner.viewModelStore
    }

}
