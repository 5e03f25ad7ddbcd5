package com.zalrovio.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TermsAndHandleTest : AppTest() {
    /** The terms come first; accepting is stored and not asked again after a restart. */
    @Test fun termsAreAskedOnce() {
        launch()
        waitText("aeso --disclaimer")
        click("[accept]")
        waitText("login:")
        assertTrue(host.securePrefs().getBoolean("accepted_use_v1", false))
        restart()
        waitText("login:")
        assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("[accept]")).fetchSemanticsNodes().size)
    }

    /** A blank handle is refused; "  bob " is stored as "bob" and opens the list. */
    @Test fun handleIsTrimmedAndBlankRefused() {
        host.securePrefs().edit().putBoolean("accepted_use_v1", true).commit()
        launch()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        node("[continue]").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("bob ")
        click("[continue]")
        waitText("# my contact code")
        assertEquals("bob", host.securePrefs().getString("alias", null))
        assertEquals("bob", restart()._alias)
    }
}
