// Stand-in for com.google.firebase:firebase-functions (FirebaseFunctions, HttpsCallableReference,
// HttpsCallableResult, FirebaseFunctionsException), which Maven Central does not serve. The
// callables run in-process: "photoUrl" hands out URLs of LocalObjectStore; "createSubscription"
// opens an unpaid subscription, and no payment can be verified, so a paid plan is never written.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.Timestamp
import java.util.concurrent.ConcurrentHashMap

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFunctions>()

        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions = instances.getOrPut(region) { FirebaseFunctions() }
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException internal constructor(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, ALREADY_EXISTS, FAILED_PRECONDITION, UNAUTHENTICATED }
}

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(): Task<HttpsCallableResult> = call(null)

    fun call(data: Any?): Task<HttpsCallableResult> = try {
        Tasks.forResult(HttpsCallableResult(run(data as? Map<*, *> ?: emptyMap<String, Any?>())))
    } catch (e: FirebaseFunctionsException) {
        Tasks.forException(e)
    }

    private fun run(args: Map<*, *>): Any? {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: fail(FirebaseFunctionsException.Code.UNAUTHENTICATED, "Sign in first.")
        return when (name) {
            "photoUrl" -> photoUrl(uid, args)
            "createSubscription" -> createSubscription(uid, args)
            "verifySubscriptionPayment" -> fail(FirebaseFunctionsException.Code.FAILED_PRECONDITION,
                "This payment can't be verified: no payment service is connected.")
            "cancelSubscription" -> cancelSubscription(uid)
            else -> fail(FirebaseFunctionsException.Code.NOT_FOUND, "Function $name not found.")
        }
    }

    private fun photoUrl(uid: String, args: Map<*, *>): Map<String, Any?> {
        val photoId = (args["photoId"] as? String)?.takeIf { it.isNotBlank() && '/' !in it }
            ?: fail(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "photoId missing")
        val key = "photos/$uid/$photoId"
        return when (args["op"]) {
            "get", "put" -> mapOf("url" to LocalObjectStore.url(key))
            "delete" -> { LocalObjectStore.delete(key); emptyMap() }
            else -> fail(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "op must be get, put or delete")
        }
    }

    /**
     * Opens an unpaid subscription for the plan: an id for the checkout, the key of the payment
     * account and whether the first month is free (the trial not yet used). Only a verified payment
     * would turn it on, and none can be verified here, so no plan is ever written.
     */
    private fun createSubscription(uid: String, args: Map<*, *>): Map<String, Any?> {
        if (args["plan"] != "cloud" && args["plan"] != "phone") {
            fail(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "plan must be cloud or phone")
        }
        val account = (args["account"] as? String)?.takeIf { it.isNotBlank() }
            ?: fail(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "account missing")
        val sub = FirebaseFirestore.getInstance().document("users/$uid/meta/subscription").get().result
        return mapOf(
            "subscriptionId" to "sub_" + java.util.UUID.randomUUID().toString().replace("-", "").take(14),
            "keyId" to "rzp_local_$account",
            "freeMonth" to (sub.getBoolean("trialUsed") != true),
        )
    }

    /** Marks a running, renewing plan to end with its paid period; nothing else changes. */
    private fun cancelSubscription(uid: String): Map<String, Any?> {
        val ref = FirebaseFirestore.getInstance().document("users/$uid/meta/subscription")
        val sub = ref.get().result
        val paidUntil = sub.getTimestamp("paidUntil")
        val running = paidUntil != null && paidUntil > Timestamp.now() && sub.getBoolean("lifetime") != true
        if (!running || sub.getBoolean("cancelAtPeriodEnd") == true) {
            fail(FirebaseFunctionsException.Code.FAILED_PRECONDITION, "There is no running subscription to cancel.")
        }
        ref.set(sub.fields.orEmpty() + ("cancelAtPeriodEnd" to true))
        return mapOf("cancelled" to true)
    }

    private fun fail(code: FirebaseFunctionsException.Code, message: String): Nothing =
        throw FirebaseFunctionsException(message, code)
}
