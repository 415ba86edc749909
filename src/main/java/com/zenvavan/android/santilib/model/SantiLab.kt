/*
 * Keeps one process-wide list of Santi entries and a flag noting whether the Bluetooth settings
 * dialog has popped up. Callers reach it through get() and find entries either by list index or by
 * comparing mac strings with a BleDevice's mac.
 */
package com.zenvavan.android.santilib.model

import com.clj.fastble.data.BleDevice

class SantiLab private constructor () {

    companion object {
        /**
         * The lazy delegate builds the single instance on the first get() call; the list inside is
         * a plain ArrayList.
         */
        private val instance: SantiLab by lazy { SantiLab() }

        fun get(): SantiLab {
            return instance
        }
    }

    private var mSantiList: ArrayList<Santi>? = ArrayList()

    private var mIsBluetoothSettingsDialogPopedUp = false

    fun addSanti(santi: Santi) {
        mSantiList?.add(santi)
    }

    fun deleteSanti(santi: Santi) {
        mSantiList?.remove(santi)
    }

    /**
     * removeAt throws IndexOutOfBoundsException when position is outside 0 until the list size.
     */
    fun deleteSanti(position: Int) {
        mSantiList?.removeAt(position)
    }

    fun getSantiList(): ArrayList<Santi>? {
        return mSantiList
    }

    fun getSanti(position: Int): Santi? {
        return mSantiList?.get(position)
    }

    /**
     * Returns the first entry whose mac equals the device's mac, so a later entry with the same
     * mac is never returned.
     */
    fun getSanti(bleDevice: BleDevice): Santi? {
        for (i in mSantiList!!) {
            if (i.mac.equals(bleDevice.mac))
                return i
        }
        return null
    }

    fun getSanti(mac: String): BleDevice? {
        for (i in mSantiList!!) {
            if (i.mac.equals(mac))
                return i.bleDevice
        }
        return null
    }

    fun getPos(bleDevice: BleDevice): Int? {
        for ((i, s) in mSantiList!!.withIndex()) {
            if (s.mac.equals(bleDevice.mac))
                return i
        }

        // Returns -999 rather than null when no mac matches, so callers must check for it before
        // using the result as an index.
        return -999 // ble device not found
    }

    fun getCount(): Int? {
        return mSantiList?.size
    }

    fun clear() {
        mSantiList?.clear()
    }

    fun clearAllConnected() {
        for (i in mSantiList!!) {
            i.connected = 0
        }
    }

    fun getIsBluetoothSettingsDialogPopedUp(): Boolean {
        return mIsBluetoothSettingsDialogPopedUp
    }

    fun setIsBluetoothSettingsDialogPopedUp(popedUp: Boolean) {
        mIsBluetoothSettingsDialogPopedUp = popedUp
    }
}
