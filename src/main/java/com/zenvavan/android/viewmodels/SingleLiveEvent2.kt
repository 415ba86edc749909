/*
 * A MutableLiveData that delivers each set value once, to every observer registered through
 * observe, instead of replaying it to later or reactivated observers. setValue raises the pending
 * flag, and each lifecycle owner gets one relay observer on the base LiveData. The first relay
 * that runs clears the flag and hands the value to the whole observers set. Owners are tracked so
 * that ON_DESTROY drops their observers.
 */
package com.zenvavan.android.viewmodels

import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent2<T> : MutableLiveData<T>() {

    /**
     * Set on every setValue and cleared by the first relay that delivers, so a value that reaches
     * a relay again after its owner restarts is dropped.
     */
    private val pending = AtomicBoolean(false)
    private val observers: MutableSet<Observer<in T>> = mutableSetOf<Observer<in T>>()
    private val ownerObservers = mutableMapOf<LifecycleOwner, MutableSet<Observer<in T>>>()
    private val internalObserver = Observer<T> { t ->
        if (pending.compareAndSet(true, false)) {
            for (observer in observers) {
                Log.e("SingleLiveEvent2", "HomeFra ****+++00 observer: $observer")
                Log.e("SingleLiveEvent2", "HomeFra ****=== t: $t")
                observer.onChanged(t)
            }
        }
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        observers.add(observer)
        val owned = ownerObservers[owner] ?: mutableSetOf<Observer<in T>>().also {
            ownerObservers[owner] = it
            owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) removeObservers(owner)
            })
            // Each owner registers its own relay to internalObserver, so values are delivered
            // while any owner is active; pending lets only the first relay deliver each value.
            super.observe(owner, Observer<T> { t -> internalObserver.onChanged(t) })
        }
        owned.add(observer)
        Log.e("SingleLiveEvent2", "HomeFra **** observer ADDED...: ${observer}")
    }

    override fun removeObservers(owner: LifecycleOwner) {
        ownerObservers.remove(owner)?.let { observers.removeAll(it) }
        super.removeObservers(owner)
    }

    override fun removeObserver(observer: Observer<in T>) {
        observers.remove(observer)
        ownerObservers.values.forEach { it.remove(observer) }
        super.removeObserver(observer)
    }

    override fun setValue(t: T?) {
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Sets null as the value, so observers receive a null event.
     */
    fun call() {
        value = null
    }

}
