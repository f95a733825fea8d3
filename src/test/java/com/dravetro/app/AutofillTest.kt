/*
 * Issue 12's autofill jobs, driven as the system drives them: requests reach the service through
 * the binder that onBind hands out, with an AssistStructure read from a real window holding a
 * login form; the service's authentication IntentSender starts the unlock activity for a result.
 */
package com.dravetro.app

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.ICancellationSignal
import android.os.Looper
import android.service.autofill.AutofillService
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IAutoFillService
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.EditText
import android.widget.LinearLayout
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.dravetro.app.autofill.AutofillAuthActivity
import com.dravetro.app.core.security.VaultKeyManager
import com.dravetro.app.domain.model.Credential
import com.dravetro.app.service.AutofillStructureParser
import com.dravetro.app.service.DravetroAutofillService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowToast

/**
 * The package name used as the other program that holds the login form.
 */
private const val SHOP_APP = "com.example.shop"

@RunWith(RobolectricTestRunner::class)
class AutofillTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun lock() = lockVaultOnceOpen()

    /** A window of another program holding [fields], as the framework reads it for autofill. */
    private fun structureOf(program: String, webDomain: String?, fields: (Context) -> List<View>): AssistStructure {
        // A real activity, taken through its lifecycle, hosts the fields so that framework
        // autofill code can read them.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val page = object : LinearLayout(activity) {
            init { importantForAutofill = IMPORTANT_FOR_AUTOFILL_YES }

            // Puts the web domain on the root node; a null webDomain leaves the node without one.
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                structure.setWebDomain(webDomain)
            }
        }
        // Each field is added to the page in list order, which sets the order fieldIds returns.
        fields(activity).forEach(page::addView)
        activity.setContentView(page)
        // Runs pending main-looper work so the views are laid out and attached before the
        // structure is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The component name is set to the given program, so the service sees the form as
        // belonging to that package, not the test app.
        return AssistStructure(activity, true, 0).apply { setActivityComponent(ComponentName(program, "$program.Login")) }
    }

    /**
     * An email field followed by a password field; tests rely on this order when they index
     * fieldIds.
     */
    private fun loginForm(program: String = SHOP_APP, webDomain: String? = null, user: String = "", password: String = "") =
        structureOf(program, webDomain) { context ->
            listOf(
                EditText(context).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; setText(user) },
                EditText(context).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText(password) },
            )
        }

    /**
     * Binds the service with the autofill interface intent and wraps the binder with asInterface.
     * Requests then go through the service's binder, as the system sends them.
     */
    private fun service(): IAutoFillService = IAutoFillService.Stub.asInterface(
        Robolectric.setupService(DravetroAutofillService::class.java).onBind(Intent(AutofillService.SERVICE_INTERFACE))
    )

    /** Sends a fill request for [structure] and returns the service's answer. */
    private fun fill(structure: AssistStructure): FillResponse? {
        // Collects every answer. onFailure throws, so a refused request fails the test rather than
        // hanging it.
        val answers = mutableListOf<FillResponse?>()
        val callback = object : IFillCallback.Stub() {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(response: FillResponse?) { answers += response }
            override fun onFailure(requestId: Int, message: CharSequence?) = throw AssertionError(message)
        }
        // One FillContext, with the first text field as the focused id.
        service().onFillRequest(FillRequest(1, listOf(FillContext(1, structure, structure.fieldIds().first())), emptyList(), null, 0, null, null), callback)
        idleUntil { answers.isNotEmpty() }
        // single() also fails if the service answered more than once.
        return answers.single()
    }

    private fun storeShopLogin() {
        createLockedVault()
        VaultKeyManager.unlockWithPassword(appContext, TEST_PASSWORD.toCharArray())
        runBlocking {
            DravetroApp.credentialRepository!!.saveCredential(
                Credential(title = "Shop", username = "ann@example.org", passwordPlaintext = "Shop-pass-1", url = "android://$SHOP_APP")
            )
        }
        lockVaultOnceOpen()
    }

    @Test
    fun lockedVaultAnswersALoginFormWithTheUnlockEntryAndAnotherFormWithNothing() {
        storeShopLogin()
        // A lone search field has no login fields, and the service answers it with a null
        // response.
        val search = structureOf(SHOP_APP, null) { listOf(EditText(it).apply { hint = "Search" }) }
        assertNull(fill(search))

        val form = loginForm()
        val response = fill(form)!!
        val ids = form.fieldIds()
        // Authentication covers both fields in tree order, and the save info requires only the
        // password field, ids[1].
        assertArrayEquals(ids.toTypedArray(), response.authenticationIds)
        assertEquals(ids[1], response.saveInfo!!.requiredIds!!.single())
        // The Robolectric sender wraps a PendingIntent; its saved intent shows the target activity
        // and the package extra.
        val authIntent = shadowOf((response.authentication as RoboIntentSender).pendingIntent).savedIntent
        assertEquals(AutofillAuthActivity::class.java.name, authIntent.component!!.className)
        assertEquals(SHOP_APP, authIntent.getStringExtra(AutofillAuthActivity.EXTRA_PACKAGE_NAME))
    }

    @Test
    fun unlockActivityRefusesAWrongPasswordThenReturnsTheFilledDataset() {
        storeShopLogin()
        val form = loginForm()
        val sender = fill(form)!!.authentication as RoboIntentSender
        // Fires the sender as the system would; the intent it starts is then read from the
        // application's shadow.
        sender.sendIntent(appContext, 0, null, null, null)
        val started = shadowOf(DravetroApp.instance).nextStartedActivity
        // Launched for a result, so the result code and the returned response can be read once it
        // finishes.
        ActivityScenario.launchActivityForResult<AutofillAuthActivity>(started).use { scenario ->
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            compose.typeInto(text(R.string.lock_master_password_hint), "not the password")
            compose.click(text(R.string.lock_unlock_button))
            // A wrong password shows a toast and keeps the activity open; the loop waits until
            // that toast text appears.
            idleUntil { ShadowToast.getTextOfLatestToast() == text(R.string.lock_wrong_password) }

            compose.typeInto(text(R.string.lock_master_password_hint), TEST_PASSWORD)
            compose.click(text(R.string.lock_unlock_button))
            // A correct password finishes the activity; the loop waits for that before reading the
            // result.
            idleUntil { activity.isFinishing }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            // The filled response travels under EXTRA_AUTHENTICATION_RESULT and must hold exactly
            // one dataset. Its ids follow form order, with the username value first and the
            // password second.
            val filled = scenario.result.resultData
                .getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, FillResponse::class.java)!!
            val dataset = filled.datasets!!.single()
            assertEquals(form.fieldIds(), dataset.fieldIds)
            assertEquals(listOf(AutofillValue.forText("ann@example.org"), AutofillValue.forText("Shop-pass-1")), dataset.fieldValues)
        }
    }

    @Test
    fun browserPageTextDoesNotOutrankTheAddressBar() {
        // The first field's text looks like a URL inside the page. The second field carries the
        // resource id url_bar in the browser's package and holds a URL without a scheme.
        val page = structureOf("com.android.chrome", null) { context ->
            listOf(
                EditText(context).apply { setText("https://other.example.org/login") },
                object : EditText(context) {
                    override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                        super.onProvideAutofillStructure(structure, flags)
                        structure.setId(1, "com.android.chrome", "id", "url_bar")
                    }
                }.apply { setText("shop.example.net/login") },
            )
        }
        // The parser has to take the host from the url_bar field, without its path, rather than
        // the page text's host "other.example.org".
        assertEquals("shop.example.net", AutofillStructureParser.parse(page).webDomain)
    }

    @Test
    fun submittedNewLoginIsSavedAndListedInTheVault() {
        createLockedVault()
        VaultKeyManager.unlockWithPassword(appContext, TEST_PASSWORD.toCharArray())
        // The form names a browser package and gives a web domain, with a username and password
        // already typed.
        val form = loginForm("com.android.chrome", "shop.example.net", "bob@example.net", "Bob-pass-2")
        val saved = mutableListOf<Boolean>()
        val callback = object : ISaveCallback.Stub() {
            override fun onSuccess(intentSender: android.content.IntentSender?) { saved += true }
            override fun onFailure(message: CharSequence?) = throw AssertionError(message)
        }
        // A save request with the single filled form; the callback records success.
        service().onSaveRequest(SaveRequest(arrayListOf(FillContext(1, form, form.fieldIds().first())), null, null), callback)
        idleUntil { saved.isNotEmpty() }
        // Locked again so the vault list is reached through the normal unlock path.
        lockVaultOnceOpen()

        launchMain().use {
            compose.unlock()
            // The list shows "Shop.example.net" with a capital first letter, while the stored url
            // below stays lower case.
            compose.waitForText("Shop.example.net")
            // single() also checks that the save made exactly one active credential.
            val stored = runBlocking { DravetroApp.credentialRepository!!.getAllActive() }.single()
            assertEquals(listOf("bob@example.net", "Bob-pass-2", "shop.example.net"), listOf(stored.username, stored.passwordPlaintext, stored.url))
        }
    }
}

/** Runs the main looper, where the service takes its requests, until [done] holds. */
private fun idleUntil(done: () -> Boolean) {
    // Gives up after 10 000 ms; check then throws with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs what is posted to the main looper. The short sleep lets work on other
        // threads progress between rounds.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The autofill ids of the structure's text fields, in tree order. */
private fun AssistStructure.fieldIds(): List<AutofillId> {
    // Walks the node tree depth-first, so the ids come out in the order the views were added.
    val found = mutableListOf<AutofillId>()
    fun walk(node: AssistStructure.ViewNode) {
        // Only nodes whose class name equals EditText's name are collected; the !! fails if such a
        // node has no autofill id.
        if (node.className == EditText::class.java.name) found += node.autofillId!!
        (0 until node.childCount).forEach { walk(node.getChildAt(it)) }
    }
    // Reads only the first window of the structure.
    walk(getWindowNodeAt(0).rootViewNode)
    return found
}
