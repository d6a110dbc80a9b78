/*
 * An empty ViewModel that declares no state or methods of its own.
 */
package com.pridedor.nodisktv

import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel()
