/*
 * Declares an empty class with no members or behavior.
 */
package com.zenvavan.android.santilib.db

class Temp
