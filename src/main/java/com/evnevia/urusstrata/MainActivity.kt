/*
 * Sets up the single activity: it turns on edge-to-edge drawing, then builds the Compose content,
 * which gets an OwnerAppViewModel from its factory and renders UrusStrataApp inside
 * UrusStrataTheme.
 */
package com.evnevia.urusstrata

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evnevia.urusstrata.theme.UrusStrataTheme
import com.evnevia.urusstrata.ui.OwnerAppViewModel
import com.evnevia.urusstrata.ui.UrusStrataApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // viewModel() returns the same instance across recompositions and configuration
            // changes, and the factory is given applicationContext, which outlives the activity.
            val ownerViewModel: OwnerAppViewModel = viewModel(
                factory = OwnerAppViewModel.factory(applicationContext),
            )

            UrusStrataTheme {
                UrusStrataApp(ownerViewModel = ownerViewModel)
            }
        }
    }
}
