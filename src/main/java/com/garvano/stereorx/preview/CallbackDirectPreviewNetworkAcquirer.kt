/*
 * Turns one network request into one suspending result. acquire registers a listener through the
 * registrar and suspends until onAvailable, onUnavailable or a thrown exception arrives. A shared
 * completed flag lets only the first of these resume the coroutine, and later ones return early.
 * The handle is held in a DeferredCloseable, so cancellation or failure can close it even before
 * registrar.request returns.
 */
package com.garvano.stereorx.preview

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bridges Android's callback API into the app's suspending preview-resolution path.
 *
 * The coroutine resumes at most once. If the caller cancels before resolution, the request
 * registration is safely deferred and released when it becomes available.
 */
class CallbackDirectPreviewNetworkAcquirer(
    private val registrar: LocalNetworkRequestRegistrar,
) : DirectPreviewNetworkAcquirer {
    override val supported: Boolean = true

    override suspend fun acquire(
        offer: DirectPreviewNetworkOffer,
    ): DirectNetworkAcquisition = suspendCancellableCoroutine { continuation ->
        val registration = DeferredCloseable()
        val completed = AtomicBoolean(false)
        // If the handle has not been attached yet, DeferredCloseable closes it as soon as attach
        // delivers it.
        continuation.invokeOnCancellation { registration.close() }

        val listener = object : LocalNetworkRequestListener {
            // This is set only on success, so a loss that comes before availability is ignored.
            private var lease: RegisteredPreviewNetworkLease? = null

            override fun onAvailable(connectionFactory: PreviewConnectionFactory) {
                if (!completed.compareAndSet(false, true)) return
                // The registration is handed to the lease and not closed here, so the request
                // stays registered after the coroutine resumes.
                val acquiredLease = RegisteredPreviewNetworkLease(
                    connectionFactory = connectionFactory,
                    registration = registration,
                )
                lease = acquiredLease
                continuation.resume(DirectNetworkAcquisition.Acquired(acquiredLease))
            }

            override fun onUnavailable() {
                if (!completed.compareAndSet(false, true)) return
                // No network arrived, so the request is released before Unavailable is reported.
                registration.close()
                continuation.resume(DirectNetworkAcquisition.Unavailable)
            }

            override fun onLost() {
                lease?.markLost()
            }
        }

        try {
            val attachedRegistration = registrar.request(offer, listener)
            registration.attach(attachedRegistration)
        } catch (error: SecurityException) {
            // This check stops a second resume if a callback already completed before the throw.
            if (completed.compareAndSet(false, true)) {
                registration.close()
                continuation.resume(DirectNetworkAcquisition.PermissionDenied)
            }
        } catch (error: RuntimeException) {
            if (completed.compareAndSet(false, true)) {
                registration.close()
                continuation.resume(DirectNetworkAcquisition.Unavailable)
            }
        }
    }
}
