package com.torvotor.ujkhataapp

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.torvotor.ujkhataapp.core.utils.AppMode
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Put before the compose rule (order = 0): empties the Firestore and Auth stand-ins (they are process-wide),
 * signs a user in through the Auth stand-in when [email] is given, and picks the girvi or shop book,
 * all before MainActivity starts.
 */
class AppStart(private val email: String? = "tester@example.com", private val shop: Boolean = false) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            FirebaseFirestore.getInstance().clearPersistence()
            FirebaseAuth.getInstance().signOut()
            if (email != null) FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("local-google:$email", null))
            AppMode.set(shop)
            base.evaluate()
        }
    }

    val uid: String get() = FirebaseAuth.getInstance().currentUser!!.uid
}

/** Waits (real time: Room, DataStore and the stand-ins' listeners run off the test thread) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun SemanticsNodeInteractionsProvider.textShown(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
