/*
 * Reports whether a default network exists as LiveData built on the system connectivity service.
 * registerConnectionObserver sets a starting value from the active network, then subscribes a
 * default-network callback whose availability and loss post true or false.
 * unregisterConnectionObserver removes that callback, so it has to follow a register call.
 */
package de.ralvatro.hermes.shell.shared.connectivity.network

import android.content.Context
import android.net.Network

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class ConnectivityManager(context: Context) {
    private val systemManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
    private val networkAvailable = MutableLiveData<Boolean>()

    private val networkCallback = object : android.net.ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // postValue is used because the callback runs off the main thread, so observers see
            // the change only after the main looper runs.
            networkAvailable.postValue(true)
        }

        override fun onLost(network: Network) {
            networkAvailable.postValue(false)
        }
    }

    fun isNetworkAvailable(): LiveData<Boolean> = networkAvailable

    fun registerConnectionObserver(owner: LifecycleOwner) {
        // setValue takes effect at once but must be called on the main thread. Observers get a
        // value before any callback arrives.
        networkAvailable.value = systemManager.activeNetwork != null
        systemManager.registerDefaultNetworkCallback(networkCallback)
    }

    fun unregisterConnectionObserver(owner: LifecycleOwner) {
        systemManager.unregisterNetworkCallback(networkCallback)
    }
}
