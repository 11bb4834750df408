/*
 * Declares an abstract AppCompatActivity subclass that adds no members of its own.
 */
package com.welrovio

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity()
