/*
 * Checks that each preference changes the screen and is saved in its own shared-preferences file:
 * language, dark mode, the girvi/shop switch, interest rules and shop GST. AppStart signs the
 * tester in and picks girvi mode before MainActivity starts on a 411 by 1600 dp screen. Tests act
 * through the UI, then read the stored keys or the singletons Lang, AppMode, InterestRules and
 * ShopGst directly. The last test skips the UI: it writes odd stored values, re-runs the loaders
 * and checks chargedMonths cases. Lang is process-wide, so the language test and the last test
 * both end on English.
 */
package com.torvotor.ujkhataapp

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.torvotor.ujkhataapp.core.utils.AppLanguage
import com.torvotor.ujkhataapp.core.utils.AppMode
import com.torvotor.ujkhataapp.core.utils.InterestRules
import com.torvotor.ujkhataapp.core.utils.Lang
import com.torvotor.ujkhataapp.core.utils.ShopGst
import com.torvotor.ujkhataapp.core.utils.toIndianRupees
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.presentation.KhataViewModel
import com.torvotor.ujkhataapp.presentation.ThemeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J6-J10: language, dark mode, girvi/shop switch, interest rules, GST setting. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class PreferenceJobsTest {
    /**
     * Order 0 resets accounts and mode before the compose rule at order 1 launches the activity.
     */
    @get:Rule(order = 0) val app = AppStart()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Reads through the running activity, so it is only valid once the compose rule has launched
     * it.
     */
    private fun prefs(name: String) = compose.activity.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Does not wait; each caller waits for the home text before opening the menu.
     */
    private fun openMenu() = compose.onNodeWithText("T", useUnmergedTree = true).performClick()

    /**
     * Each tap on the language chip moves one step through a cycle: "EN" to Hindi, "हि" to
     * Hinglish, "Hg" back to English. Three taps restore English, which is also checked on
     * Lang.current.
     */
    @Test fun languageToggleSwitchesTexts() {
        compose.waitForText("Add Customer")
        compose.onNodeWithText("EN").performClick()
        compose.waitForText("ग्राहक जोड़ें")
        assertEquals("HINDI", prefs("ujkhata_lang").getString("language", null))
        compose.onNodeWithText("हि").performClick()
        compose.waitForText("Grahak jodein")
        compose.onNodeWithText("Hg").performClick()
        compose.waitForText("Add Customer")
        assertEquals(AppLanguage.ENGLISH, Lang.current)
    }

    /**
     * The lambda looks up ThemeViewModel from compose.activity on each call, so after recreate()
     * it reads from the new activity. Once dark mode is on, the menu item's label becomes "Light
     * mode".
     */
    @Test fun darkModeFromMenuSurvivesRecreate() {
        compose.waitForText("Add Customer")
        openMenu()
        compose.onNodeWithText("Dark mode").performClick()
        val theme = { ViewModelProvider(compose.activity)[ThemeViewModel::class.java].isDarkMode.value }
        compose.waitUntil(10_000) { theme() }
        compose.activityRule.scenario.recreate()
        compose.waitForText("Add Customer")
        assertTrue(theme())
        openMenu()
        compose.waitForText("Light mode")
        compose.onNodeWithText("Light mode").performClick()
        compose.waitUntil(10_000) { !theme() }
    }

    /**
     * Girvi mode's menu offers interest rules but not GST; shop mode is the reverse. The first
     * switch to Shop asks the GST question before "New bill" appears.
     */
    @Test fun modeSwitcherSwapsHomeAndMenu() {
        compose.waitForText("Add Customer")
        openMenu()
        assertTrue(compose.textShown("Interest rules & WhatsApp"))
        assertFalse(compose.textShown("GST settings"))
        compose.onNodeWithText("Dark mode").performClick() // closes the menu
        compose.onNodeWithText("Shop").performClick()
        compose.waitForText("Do these sales carry GST?")
        assertTrue(AppMode.isShop())
        assertTrue(prefs("ujkhata_app_mode").getBoolean("shop", false))
        compose.onNodeWithText("Yes, with GST").performClick()
        compose.waitForText("New bill")
        assertFalse(compose.textShown("Add Customer"))
        openMenu()
        assertTrue(compose.textShown("GST settings"))
        assertFalse(compose.textShown("Interest rules & WhatsApp"))
        compose.onNodeWithText("GST settings").performClick()
        // The GST sheet is closed before switching back to Girvi, whose home must return with the
        // stored shop flag false.
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Girvi").performClick()
        compose.waitForText("Add Customer")
        assertFalse(prefs("ujkhata_app_mode").getBoolean("shop", true))
    }

    /**
     * The loan starts 40 days before now, so the elapsed time depends on the test clock. At 2% a
     * month, 10 000 costs 200 a month: 2 months give 10 400 and 1.5 months give 10 300.
     */
    @Test fun interestRulesRecomputeBalances() {
        compose.waitForText("Add Customer")
        val vm = ViewModelProvider(compose.activity)[KhataViewModel::class.java]
        val start = System.currentTimeMillis() - 40L * 24 * 3600 * 1000
        compose.runOnUiThread {
            vm.upsertCustomer(Customer(id = "c1", customerName = "Ramesh", time = start))
            vm.upsertEntry("c1", Entry(id = "e1", amount = 10_000.0, time = start))
            vm.upsertSubEntry("c1", "e1", SubEntry(id = "s1", amount = 10_000.0, interestRate = 2.0, time = start), 2.0)
        }
        compose.waitForText("Ramesh")
        // A 40-day loan at 2% a month: "Full months" charges 2 months, a 1-month minimum with half months 1.5.
        openMenu()
        compose.onNodeWithText("Interest rules & WhatsApp").performClick()
        compose.waitForText("Quick choice")
        // performSemanticsAction invokes the click action directly, with no touch gesture on the
        // node's bounds.
        compose.onNodeWithText("Full months").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(InterestRules(InterestRules.Period.FULL_MONTH, InterestRules.Period.FULL_MONTH), InterestRules.current)
        compose.waitForText(10_400.0.toIndianRupees())

        openMenu()
        compose.onNodeWithText("Interest rules & WhatsApp").performClick()
        compose.waitForText("Or set your own")
        // After these custom choices, counting is stored as HALF_MONTH and the balance drops from
        // 10 400 to 10 300.
        compose.onNodeWithText("Month").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Half month").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("HALF_MONTH", prefs("ujkhata_interest_rules").getString("counting", null))
        compose.waitForText(10_300.0.toIndianRupees())
    }

    /**
     * Answering "No" stores registered as false, and a new bill's GST field starts empty. After
     * "Yes" in GST settings, the field holds 3. single() fails unless exactly one editable node
     * reads "GST".
     */
    @Test fun gstChoiceSetsNewBillGst() {
        compose.waitForText("Add Customer")
        compose.onNodeWithText("Shop").performClick()
        compose.waitForText("Do these sales carry GST?")
        compose.onNodeWithText("No, without GST").performClick()
        assertEquals(false, ShopGst.registered)
        assertFalse(prefs("ujkhata_shop_gst").getBoolean("registered", true))
        compose.waitForText("New bill")
        compose.onAllNodesWithText("New bill")[0].performClick()
        compose.waitForText("Your shop bills without GST", substring = true)
        assertEquals("", compose.onAllNodes(hasSetTextAction() and hasText("GST")).fetchSemanticsNodes().single()
            .config[SemanticsProperties.EditableText].text)
        // Back is sent through the activity's dispatcher on the UI thread to leave the bill
        // screen.
        compose.activity.onBackPressedDispatcher.let { d -> compose.runOnUiThread { d.onBackPressed() } }

        compose.waitForText("New bill")
        openMenu()
        compose.onNodeWithText("GST settings").performClick()
        compose.onNodeWithText("Yes, with GST").performClick()
        compose.onAllNodesWithText("New bill")[0].performClick()
        compose.waitForText("Jewellery GST is 3%", substring = true)
        compose.onNode(hasSetTextAction() and hasText("GST") and hasText("3")).assertExists()
    }

    /**
     * Traces of chargedMonths: half-month counting moves 1.2 up to the next half, 1.5. A
     * full-month minimum lifts 0.3 to 1. Default rules return 0.3 unchanged.
     */
    @Test fun interestCountingAndStoredChoicesRules() {
        val halfThenHalf = InterestRules(InterestRules.Period.HALF_MONTH, InterestRules.Period.HALF_MONTH)
        assertEquals(0.0, halfThenHalf.chargedMonths(0.0), 0.0)           // nothing owed before any time passes
        assertEquals(1.0, halfThenHalf.chargedMonths(1.0), 1e-9)          // an exact multiple is not pushed up
        assertEquals(1.5, halfThenHalf.chargedMonths(1.2), 1e-9)
        assertEquals(1.0, InterestRules(InterestRules.Period.FULL_MONTH).chargedMonths(0.3), 1e-9) // minimum lifts short dues
        assertEquals(0.3, InterestRules().chargedMonths(0.3), 1e-9)

        val ctx = compose.activity.applicationContext
        prefs("ujkhata_lang").edit().putString("language", "KLINGON").putBoolean("hindi", true).commit()
        Lang.init(ctx)                                                    // unknown name falls back to the old flag
        assertEquals(AppLanguage.HINDI, Lang.current)
        // An unreadable minimum loads as NONE while the valid counting value is kept.
        prefs("ujkhata_interest_rules").edit().putString("minimum", "BOGUS").putString("counting", "HALF_MONTH").commit()
        InterestRules.init(ctx)
        assertEquals(InterestRules(InterestRules.Period.NONE, InterestRules.Period.HALF_MONTH), InterestRules.current)
        assertEquals(3.0, ShopGst.defaultPercent, 0.0)                    // no choice yet: jewellery GST
        // Restores English for later tests, because Lang is process-wide.
        Lang.set(AppLanguage.ENGLISH)
    }
}
