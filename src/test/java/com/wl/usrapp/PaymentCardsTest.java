/*
 * Drives the saved-card flows through Robolectric against the stub servers, with real cloud calls.
 * Each test signs up a fresh user or saves cards through ServerApi, then goes through the screens
 * as a user would. It checks both the rows shown and the cards cached in DataStore. Cloud answers
 * arrive on other threads, so the tests poll with TestSupport.waitFor, either until a progress
 * dialog closes or until a screen finishes. Stripe's payment switch is static and shared across
 * tests, so each test that enters a card sets it first.
 */
package com.wl.usrapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stripe.android.Stripe;

import app.api.ServerApi;
import app.callbacks.OrderCallback;
import app.menu.AppConfig;
import app.order.DataStore;
import app.order.User;
import freshbytes.baodimsum.R;

import java.time.Duration;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The account screen, sign-out and saved cards against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class PaymentCardsTest {

    @Test
    public void addedCardIsStoredListedAndDeletedInEditMode() throws Exception {
        // A signed-in session is needed here; without one, the add-card screen opens login instead
        // of saving, as the sign-out test shows.
        TestSupport.signUp("card");
        Stripe.setPaymentAllowed(true);
        PaymentCardListActivity list = Robolectric.buildActivity(PaymentCardListActivity.class).setup().get();
        list.findViewById(R.id.addNewCard).performClick();
        // The click starts the add screen. Its intent is built into that screen and later handed
        // back to receiveResult as the request that the result answers.
        Intent addIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AddCardDetailActivity add = Robolectric.buildActivity(AddCardDetailActivity.class, addIntent).setup().get();
        enterCard(add, "4242424242424242");
        add.findViewById(R.id.footer_btn).performClick();
        // Saving goes to the cloud, so the screen finishing is the only sign that the answer came
        // back.
        TestSupport.waitFor(add::isFinishing, "the card to be saved");
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Handing back RESULT_OK is what makes the list screen show the new card.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, new Intent());
        // The expected row text is built from the card DataStore holds after the save, not from
        // the number typed.
        String last4 = DataStore.getCards().get(0).getLast4();
        assertEquals("Card •••• " + last4, cardRowText(list.findViewById(R.id.cardList)));

        // The account screen reloads the cards from the cloud and lists them in its cards row.
        DataStore.getCards().clear();
        // The cache was emptied just above, so any row listed here must come from the account
        // screen's own reload.
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        waitForProgress("the cards from the cloud");
        RecyclerView cards = cardsRow(account);
        assertEquals("Card •••• " + last4, cardRowText(cards));

        // Edit mode shows a delete button on each card row. The layout below is needed so the
        // rebound rows carry it before one is tapped.
        account.findViewById(R.id.edit).performClick();
        layout();
        // The delete goes to the cloud; its progress dialog stays up until the answer is handled.
        cards.getChildAt(0).findViewById(R.id.delete_card).performClick();
        waitForProgress("the card to be deleted");
        layout();
        assertEquals(0, cards.getChildCount());
        // Reloading from the cloud and finding DataStore empty shows the card is gone on the
        // server, not only from the list.
        answer(ServerApi::loadCards);
        assertTrue(DataStore.getCards().isEmpty());
    }

    @Test
    public void cardIsRefusedWhenIncompleteOrDeclined() {
        Stripe.setPaymentAllowed(false); // as the stand-in starts; the tests share one JVM
        AddCardDetailActivity add = Robolectric.buildActivity(AddCardDetailActivity.class).setup().get();
        // With nothing typed, the required-card message appears at once, with no cloud call to
        // wait for.
        add.findViewById(R.id.footer_btn).performClick();
        assertEquals(AppConfig.CARD_REQUIRED, TestSupport.dialogMessage());
        enterCard(add, "4242424242424242");
        add.findViewById(R.id.footer_btn).performClick();
        // The decline comes back from the card service asynchronously, so the dialog text is
        // polled.
        TestSupport.waitFor(() -> "Your card was declined.".equals(TestSupport.dialogMessage()), "the decline");
        // A refused card keeps the screen open so the user can correct it.
        assertFalse(add.isFinishing());
    }

    @Test
    public void signOutTurnsButtonToSignInClearsTheCardsAndStopsSessionCalls() throws Exception {
        User user = TestSupport.signUp("out");
        // A card made from the test token is saved on the server, so the account screen has one to
        // load.
        answer(callback -> ServerApi.saveCard(RuntimeEnvironment.getApplication(), "tok_visa", callback));
        // One saved address lets the wait below tell when the account screen's re-fetch of the
        // user has landed in DataStore.addresses.
        user.setDeliveryAddress(new JSONArray().put(new JSONObject().put("name", "Home")));
        user.save();
        DataStore.getCards().clear();
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // The screen has loaded the cards and re-fetched the user (whose addresses it then reads).
        waitForProgress("the cards from the cloud");
        TestSupport.waitFor(() -> DataStore.addresses.size() == 1, "the user to be fetched");
        ListView rows = account.findViewById(R.id.my_account);
        // The tok_visa card from above appears as its brand and last four digits.
        assertEquals("Visa •••• 4242", cardRowText(cardsRow(account)));
        assertEquals(user.getName() + "\n" + user.getEmail(), TestSupport.text(account, R.id.account_item_detail));
        // Row 0 opens the phone screen and row 4 opens the privacy policy URL. Each nextStarted
        // call takes the intent off the queue, so the second check reads a fresh one.
        rows.performItemClick(null, 0, 0);
        assertEquals(ProvidePhoneNumber.class.getName(), nextStarted().getComponent().getClassName());
        rows.performItemClick(null, 4, 4);
        assertEquals(account.getString(R.string.URL_POLICY_OF_PRIVACY), nextStarted().getDataString());

        Button button = account.findViewById(R.id.login_btn);
        assertEquals("SIGN OUT", button.getText().toString());
        // Signing out updates the button and empties both the card list and DataStore.addresses.
        // The layout call lets the row drop its children.
        button.performClick();
        layout();
        assertEquals("SIGN IN", button.getText().toString());
        assertEquals(0, cardsRow(account).getChildCount());
        assertTrue(DataStore.addresses.isEmpty());

        // A card entered now is not sent: the missing session opens login instead.
        Stripe.setPaymentAllowed(true);
        // After sign-out there is no session, so this screen is built with no user behind it.
        AddCardDetailActivity add = Robolectric.buildActivity(AddCardDetailActivity.class).setup().get();
        enterCard(add, "4242424242424242");
        add.findViewById(R.id.footer_btn).performClick();
        // Login is started asynchronously after the click, so the test waits for any started
        // activity before reading it.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, "login");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(DataStore.getCards().isEmpty());
    }

    @Test
    public void aReplyListingTwoCardsAnswersOnceBothAreStored() throws Exception {
        TestSupport.signUp("two");
        // The first card is saved and awaited, so the next save's reply lists two cards.
        answer(callback -> ServerApi.saveCard(RuntimeEnvironment.getApplication(), "tok_visa", callback));
        // A one-element array lets the lambda write the result. Zero means the callback has not
        // run yet.
        int[] storedAtFirstAnswer = {0};
        ServerApi.saveCard(RuntimeEnvironment.getApplication(), "tok_visa", (list, message) -> {
            // Only the first call of the callback records the count, so later calls cannot hide an
            // early answer.
            if (storedAtFirstAnswer[0] == 0) storedAtFirstAnswer[0] = DataStore.getCards().size();
        });
        TestSupport.waitFor(() -> storedAtFirstAnswer[0] != 0, "the second card");
        // A count of 2 at the first answer means the callback waits until every card in the reply
        // is stored.
        assertEquals(2, storedAtFirstAnswer[0]);
    }

    /**
     * The card widget's first three children take, in order, the number, the expiry (12/39) and
     * the CVC (123).
     */
    private static void enterCard(Activity add, String number) {
        ViewGroup widget = add.findViewById(R.id.cardInputWidget);
        ((EditText) widget.getChildAt(0)).setText(number);
        ((EditText) widget.getChildAt(1)).setText("12/39");
        ((EditText) widget.getChildAt(2)).setText("123");
    }

    /** Waits until the progress dialog of a cloud request is gone: its answer has been handled. */
    private static void waitForProgress(String what) {
        // Only the most recently shown dialog is checked, so this relies on the progress dialog
        // being the last one opened.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), what);
    }

    /** Runs the main looper's frames so lists lay out their rows. */
    private static void layout() {
        // idleFor also moves the looper's clock a second ahead, so delayed tasks posted for layout
        // run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Reads only the first row, after a layout pass, so the list must hold at least one card.
     */
    private static String cardRowText(RecyclerView cards) {
        layout();
        return ((TextView) cards.getChildAt(0).findViewById(R.id.card_number)).getText().toString();
    }

    /** The card list of the account screen's payment cards row. */
    private static RecyclerView cardsRow(MyAccountActivity account) {
        layout();
        // Child 1 of the account ListView is the payment cards row; child 0 is the user row
        // checked in the sign-out test.
        return ((ListView) account.findViewById(R.id.my_account)).getChildAt(1).findViewById(R.id.account_card_list);
    }

    /**
     * Takes the intent off the shadow's queue, so each call returns the next started activity.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Makes a cloud request and waits for its success. */
    private static void answer(Consumer<OrderCallback> request) {
        // The sentinel "pending" stays until the callback writes the message. A null message means
        // success, which the assertNull below requires.
        String[] error = {"pending"};
        request.accept((list, message) -> error[0] = message);
        TestSupport.waitFor(() -> !"pending".equals(error[0]), "the cloud's answer");
        assertNull(error[0]);
    }
}
