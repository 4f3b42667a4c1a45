// Stand-in for the Stripe Android library (not served here); NOT the real library. Only the members
// the app calls, written from its callers: a card form (number, MM/YY expiry, CVC) usable from a layout.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardMultilineWidget extends LinearLayout {
    private final EditText numberField;
    private final EditText expiryField;
    private final EditText cvcField;

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        numberField = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER);
        expiryField = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME);
        cvcField = addField(context, "CVC", InputType.TYPE_CLASS_NUMBER);
    }

    private EditText addField(Context context, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    /** The card typed in, or null while a field is empty or the expiry is not MM/YY. */
    public Card getCard() {
        String number = numberField.getText().toString().replace(" ", "");
        String cvc = cvcField.getText().toString().trim();
        String[] expiry = expiryField.getText().toString().trim().split("/");
        if (number.isEmpty() || cvc.isEmpty() || expiry.length != 2
                || !expiry[0].matches("\\d{1,2}") || !expiry[1].matches("\\d{2}")) {
            return null;
        }
        // Unlike Stripe's widget, which gives null when any field fails its checks, this returns a
        // card with no Luhn, expiry-date or CVC-length check; those checks happen only in
        // validateCard.
        return new Card(number, Integer.parseInt(expiry[0]), Integer.parseInt(expiry[1]), cvc);
    }
}
